/*
 * Builds the header that VideoData puts before its data; fields start at frame type 1, AVC, packet
 * type 0 and composition time 0, and the setters change them before encode.
 */
package sdk.miraeye.flv;

import java.nio.ByteBuffer;

/**
 * The video tag header: frame type and codec id in one byte and, for AVC (codec 7), the
 * AVCPacketType and the 24-bit composition time.
 */
public class VideoDataHeader {

	private static final int CODEC_AVC = 7;

	private int _frameType = 1;
	private int _codecId = CODEC_AVC;
	private int _avcPacketType = 0;
	private long _compositionTime = 0;

	public VideoDataHeader() {
	}

	public VideoDataHeader(int frameType, int avcPacketType, long compositionTime) {
		_frameType = frameType;
		_avcPacketType = avcPacketType;
		_compositionTime = compositionTime;
	}

	public void setFrameType(int frameType) {
		_frameType = frameType;
	}

	public void setCodecId(int codecId) {
		_codecId = codecId;
	}

	public void setAvcPacketType(int avcPacketType) {
		_avcPacketType = avcPacketType;
	}

	public void setCompositionTime(long compositionTime) {
		_compositionTime = compositionTime;
	}

	public byte[] encode() {
		// Only AVC adds the packet type and composition time, so the buffer is 5 bytes for codec 7
		// and 1 byte for any other codec.
		ByteBuffer out = ByteBuffer.allocate(_codecId == CODEC_AVC ? 5 : 1);
		// Each value is masked to 4 bits, so frame type 1 with codec 7 gives 0x17.
		out.put((byte) ((_frameType & 0x0F) << 4 | (_codecId & 0x0F)));
		if (_codecId == CODEC_AVC) {
			out.put((byte) _avcPacketType);
			// Written as 24 bits big-endian; a negative time comes out as its 24-bit two's
			// complement, and bits above 24 are lost.
			TagHeader.putInt24(out, (int) _compositionTime);
		}
		return out.array();
	}

}
