/*
 * Builds a video tag body by copying the header's bytes and the AVC data into one new array; an
 * AVC header adds 5 bytes, so 100 data bytes give 105.
 */
package sdk.miraeye.flv;

import java.nio.ByteBuffer;

/**
 * A video tag body: its header, then the AVC data (a decoder configuration record or a sample).
 */
public class VideoData {

	private VideoDataHeader _header;
	private byte[] _data;

	public VideoData(VideoDataHeader header, byte[] data) {
		_header = header;
		_data = data;
	}

	public byte[] encode() {
		byte[] header = _header.encode();
		return ByteBuffer.allocate(header.length + _data.length).put(header).put(_data).array();
	}

}
