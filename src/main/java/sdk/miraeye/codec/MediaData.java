/*
 * Pairs a raw frame with its time in ms; the array is kept as given, not copied, and nothing
 * changes either field after construction.
 */
package sdk.miraeye.codec;

/**
 * One raw frame waiting for an encoder, with its time in ms.
 */
class MediaData {

	private long _time;
	private byte[] _data;

	MediaData(long time, byte[] data) {
		_time = time;
		_data = data;
	}

	long getTime() {
		return _time;
	}

	byte[] getData() {
		return _data;
	}

}
