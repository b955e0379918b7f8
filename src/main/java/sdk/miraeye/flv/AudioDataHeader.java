/*
 * Writes the two-byte AAC audio header: the fixed sound byte, then the packet type given at
 * construction.
 */
package sdk.miraeye.flv;

/**
 * The AAC audio tag header: the sound byte (AAC, 44 kHz, 16-bit, stereo, as the FLV spec fixes
 * them for AAC) and the AACPacketType, 0 for the sequence header and 1 for raw frames.
 */
public class AudioDataHeader {

	private static final byte SOUND_AAC = (byte) 0xAF;

	private int _aacPacketType;

	public AudioDataHeader(int aacPacketType) {
		_aacPacketType = aacPacketType;
	}

	public byte[] encode() {
		// Only the low 8 bits of the packet type survive the cast.
		return new byte[] { SOUND_AAC, (byte) _aacPacketType };
	}

}
