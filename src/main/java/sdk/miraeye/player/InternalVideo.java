/*
 * Joins a net stream, a playback synchronizer and a drawing surface. The stream feeds frames here,
 * and they pass on to the synchronizer. Buffer and dimension changes come back as status events
 * dispatched through the stream. Each attach replaces the synchronizer with one built from the
 * stream's buffer times. The current surface, whether it comes from setSurface or from a holder's
 * callbacks, is handed to that synchronizer.
 */
package sdk.miraeye.player;

import android.view.Surface;
import android.view.SurfaceHolder;

class InternalVideo extends Video implements SurfaceHolder.Callback {
	private Surface _surface;
	private PlaybackSynchronizer _synchronizer = null;
	private SurfaceHolder _holder;
	private InternalNetStream _netstream;

	public InternalVideo() {
	}

	public void onBufferEmpty() {
		if (_netstream != null)
			_netstream.dispatchEvent(new NetStatusEvent(
					"status", "NetStream.Buffer.Empty", ""));
	}

	public void onBufferFull() {
		if (_netstream != null)
			_netstream.dispatchEvent(new NetStatusEvent(
					"status", "NetStream.Buffer.Full", ""));
	}

	public void onVideoDimensionChange() {
		if (_netstream != null)
			_netstream.dispatchEvent(new NetStatusEvent(
					"status", "NetStream.Video.DimensionChange", ""));
	}

	public void onAudio(long timestamp, byte[] payload, byte[] specific) {
		// Frames that arrive before a stream is attached, or after dispose, are dropped.
		if (_synchronizer != null)
			_synchronizer.feedAudio(timestamp, payload, specific);
	}

	public void onVideo(long timestamp, byte[] payload, byte[] specific) {
		if (_synchronizer != null)
			_synchronizer.feedVideo(timestamp, payload, specific);
	}

	public long getBufferLength() {
		return _synchronizer == null ? 0 : _synchronizer.getBufferLength();
	}

	public void onStreamClose() {
		// Only the reference is dropped, because the stream's close has already cleared its own
		// link to this video.
		_netstream = null;
	}

	@Override
	public int getVideoWidth() {
		return _synchronizer == null ? 0 : _synchronizer.getVideoWidth();
	}

	@Override
	public int getVideoHeight() {
		return _synchronizer == null ? 0 : _synchronizer.getVideoHeight();
	}

	@Override
	public void dispose() {
		// Teardown runs in order: detach from the stream so no more frames arrive, stop holder
		// callbacks, then dispose the synchronizer.
		if (_netstream != null) {
			_netstream.setVideo(null);
			_netstream = null;
		}

		if (_holder != null) {
			_holder.removeCallback(this);
			_holder = null;
		}

		if (_synchronizer != null) {
			_synchronizer.dispose();
			_synchronizer = null;
		}
	}

	@Override
	public void attachNetStream(NetStream netstream) {
		// Only InternalNetStream is accepted; any other NetStream throws ClassCastException. A
		// stream attached before is detached first.
		if (_netstream != null)
			_netstream.setVideo(null);
		_netstream = (InternalNetStream)netstream;
		_netstream.setVideo(this);

		// The old synchronizer is disposed before a new one takes over the surface.
		if (_synchronizer != null)
			_synchronizer.dispose();

		// Buffer times are read at attach time, so later changes on the stream do not reach this
		// synchronizer.
		_synchronizer = new PlaybackSynchronizer(
				this, _netstream.getBufferTime(), _netstream.getBufferTimeMax());

		if (_surface != null)
			_synchronizer.setSurface(_surface);
	}

	@Override
	public void setSurface(Surface surface) {
		if (_surface != null)
			_surface = null;

		// A direct surface replaces any holder, so that holder's callbacks no longer change the
		// surface.
		if (_holder != null)
			_holder.removeCallback(this);

		_holder = null;
		_surface = surface;

		if (_synchronizer != null)
			_synchronizer.setSurface(_surface);
	}

	@Override
	public void setDisplay(SurfaceHolder holder) {
		// The synchronizer gets the new holder's surface. While the holder is still being created
		// the surface stays null until surfaceCreated.
		if (_holder != null)
			_holder.removeCallback(this);

		_holder = holder;

		if (_holder != null)
			_holder.addCallback(this);

		if (_holder == null || _holder.isCreating())
			_surface = null;
		else
			_surface = _holder.getSurface();

		if (_synchronizer != null)
			_synchronizer.setSurface(_surface);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// This completes the setDisplay case where the holder was still creating its surface.
		_surface = holder.getSurface();

		if (_synchronizer != null)
			_synchronizer.setSurface(_surface);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The synchronizer gets null before this callback returns, because after that the holder's
		// surface must not be used.
		_surface = null;

		if (_synchronizer != null)
			_synchronizer.setSurface(null);
	}
}
