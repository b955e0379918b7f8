/*
 * Holds one timestamped audio or video frame along with the sequence-header data it depends on.
 * Only the timestamp can change after construction.
 */
package sdk.miraeye.player;

class MediaFrame {
	private boolean _isVideo;
	private long _timestamp;
	private byte[] _payload;
	private byte[] _specific;

	public MediaFrame(boolean isVideo, long timestamp, byte[] payload, byte[] specific) {
		_isVideo = isVideo;
		_timestamp = timestamp;
		_payload = payload;
		_specific = specific;
	}

	public boolean isVideo() {
		return _isVideo;
	}

	public long getTimestamp() {
		return _timestamp;
	}

	public void setTimestamp(long timestamp) {
		_timestamp = timestamp;
	}

	public byte[] getPayload() {
		return _payload;
	}

	public byte[] getSpecific() {
		return _specific;
	}
}
