/*
 * Produces the 13 bytes that open an FLV stream: the 9-byte header, whose size field is the 9 at
 * index 8, then a zero PreviousTagSize.
 */
package sdk.miraeye.flv;

/**
 * The FLV file header: signature "FLV", version 1, the audio and video flags and the header size,
 * followed by PreviousTagSize0, so that tags can be appended at once.
 */
public class Header {

	private boolean _hasAudio;
	private boolean _hasVideo;

	public Header() {
		this(true, true);
	}

	public Header(boolean hasAudio, boolean hasVideo) {
		_hasAudio = hasAudio;
		_hasVideo = hasVideo;
	}

	public byte[] encode() {
		// With both tracks, as the no-argument constructor sets them, the flags byte is 0x04 |
		// 0x01 = 0x05.
		byte flags = (byte) ((_hasAudio ? 0x04 : 0) | (_hasVideo ? 0x01 : 0));
		return new byte[] { 'F', 'L', 'V', 1, flags, 0, 0, 0, 9, 0, 0, 0, 0 };
	}

}
