/*
 * Builds an audio tag body by copying the header's two bytes and the AAC data into one new array,
 * so 100 data bytes give 102 bytes.
 */
package sdk.miraeye.flv;

import java.nio.ByteBuffer;

/**
 * An audio tag body: its header, then the AAC data.
 */
public class AudioData {

	private AudioDataHeader _header;
	private byte[] _data;

	public AudioData(AudioDataHeader header, byte[] data) {
		_header = header;
		_data = data;
	}

	public byte[] encode() {
		byte[] header = _header.encode();
		return ByteBuffer.allocate(header.length + _data.length).put(header).put(_data).array();
	}

}
