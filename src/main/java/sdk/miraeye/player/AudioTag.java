/*
 * Reads and writes an audio tag. The tag is a first byte packing sound format, rate, sample size
 * and channel type, then a packet-type byte only for AAC, then the body. unpack and pack mirror
 * each other, so a tag unpacked from a buffer packs back to the same bytes.
 */
package sdk.miraeye.player;

import java.nio.ByteBuffer;

class AudioTag {
	public static final byte FORMAT_LINEAR_PCM_PE = 0x00;
	public static final byte FORMAT_ADPCM = 0x01;
	public static final byte FORMAT_MP3 = 0x02;
	public static final byte FORMAT_LINEAR_PCM_LE = 0x03;
	public static final byte FORMAT_NELLYMOSER_16K = 0x04;
	public static final byte FORMAT_NELLYMOSER_8K = 0x05;
	public static final byte FORMAT_NELLYMOSER = 0x06;
	public static final byte FORMAT_G711_A_LAW_PCM = 0x07;
	public static final byte FORMAT_G711_MU_LAW_PCM = 0x08;
	public static final byte FORMAT_AAC = 0x0A;
	public static final byte FORMAT_SPEEX = 0x0B;
	public static final byte FORMAT_MP3_8K = 0x0E;
	public static final byte FORMAT_DEVICE_SPECIFIC = 0xF;

	public static final byte RATE_5500HZ = 0x00;
	public static final byte RATE_11000HZ = 0x01;
	public static final byte RATE_22000HZ = 0x02;
	public static final byte RATE_44000HZ = 0x03;

	public static final byte SIZE_8BIT_SAMPLES = 0x00;
	public static final byte SIZE_16BIT_SAMPLES = 0x01;

	public static final byte TYPE_MONO_SOUND = 0x00;
	public static final byte TYPE_STEREO_SOUND = 0x01;

	public static final byte AAC_SEQUENCE_HEADER = 0x00;
	public static final byte AAC_RAW = 0x01;

	/**
	 * These defaults stand until unpack or a setter replaces them.
	 */
	private byte _soundFormat = FORMAT_AAC;
	private byte _soundRate = RATE_44000HZ;
	private byte _soundSize = SIZE_8BIT_SAMPLES;
	private byte _soundType = TYPE_STEREO_SOUND;
	private byte _packetType = AAC_RAW;
	private byte[] _body;

	public AudioTag() {
	}

	public byte getSoundFormat() {
		return _soundFormat;
	}

	public void setSoundFormat(byte soundFormat) {
		this._soundFormat = soundFormat;
	}

	public byte getSoundRate() {
		return _soundRate;
	}

	public void setSoundRate(byte soundRate) {
		this._soundRate = soundRate;
	}

	public byte getSoundType() {
		return _soundType;
	}

	public void setSoundType(byte soundType) {
		this._soundType = soundType;
	}

	public byte getPacketType() {
		return _packetType;
	}

	public void setPacketType(byte packetType) {
		this._packetType = packetType;
	}

	public byte[] getBody() {
		return _body;
	}

	public void setBody(byte[] body) {
		this._body = body;
	}

	public void unpack(ByteBuffer in) throws Exception {
		byte firstByte = in.get();

		// For example, 0xAF splits into format 10 (AAC), rate 3, size 1 and type 1.
		this._soundFormat = (byte)((firstByte & 0xFF) >> 4);
		this._soundRate = (byte)((firstByte & 0xFF) >> 2 & 0x03);
		this._soundSize = (byte)((firstByte & 0xFF) >> 1 & 0x01);
		this._soundType = (byte)(firstByte & 0x01);

		// For other formats no packet-type byte is read, and the previous packet type stays.
		if (this._soundFormat == FORMAT_AAC)
			this._packetType = in.get();

		// The body takes every byte left in the buffer, so the buffer's limit must sit at the end
		// of the tag.
		this._body = new byte[in.remaining()];
		in.get(this._body);
	}

	public void pack(ByteBuffer out) throws Exception {
		// Rate, size and type are masked to their bit widths so they cannot spill into
		// neighbouring bits. The byte cast keeps only the format's low 4 bits.
		byte firstByte =
				(byte)(
						(this._soundFormat & 0xFF) << 4 |
								(this._soundRate & 0x03) << 2 |
								(this._soundSize & 0x01) << 1 |
								(this._soundType & 0x01)
				);

		out.put(firstByte);

		if (this._soundFormat == FORMAT_AAC)
			out.put(_packetType);

		// The buffer needs room for both header and body, or put throws BufferOverflowException.
		out.put(_body);
	}
}
