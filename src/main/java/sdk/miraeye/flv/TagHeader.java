/*
 * Lays out an FLV tag header from type, timestamp and body size, plus the matching
 * PreviousTagSize; putInt24 is shared with VideoDataHeader.
 */
package sdk.miraeye.flv;

import java.nio.ByteBuffer;

/**
 * The 11-byte FLV tag header (type 8 audio, 9 video), and the PreviousTagSize that follows the
 * tag's body.
 */
public class TagHeader {

	public static final int SIZE = 11;

	private int _type;
	private long _timestamp;
	private int _dataSize;

	public TagHeader(int type, long timestamp, int dataSize) {
		_type = type;
		_timestamp = timestamp;
		_dataSize = dataSize;
	}

	public long getTimestamp() {
		return _timestamp;
	}

	/**
	 * DataSize is 24 bits; the timestamp's low 24 bits come first, then its upper 8 bits in
	 * TimestampExtended; StreamID is always 0.
	 */
	public byte[] encode() {
		ByteBuffer out = ByteBuffer.allocate(SIZE);
		out.put((byte) _type);
		putInt24(out, _dataSize);
		// The int cast keeps the low 32 bits and putInt24 writes bits 23..0, so 0x12345678 gives
		// 34 56 78 here and 0x12 in the next byte.
		putInt24(out, (int) _timestamp);
		out.put((byte) (_timestamp >> 24));
		putInt24(out, 0);
		return out.array();
	}

	public byte[] encodeTagSize() {
		// Counts the 11 header bytes plus the body, so a 100-byte body gives 111, written
		// big-endian.
		return ByteBuffer.allocate(4).putInt(SIZE + _dataSize).array();
	}

	/**
	 * Big-endian, low 24 bits only; any higher bits of value are dropped.
	 */
	static void putInt24(ByteBuffer out, int value) {
		out.put((byte) (value >> 16)).put((byte) (value >> 8)).put((byte) value);
	}

}
