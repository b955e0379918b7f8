/*
 * Declares the video view API for frame size, disposal, attaching a NetStream and setting the
 * output surface or holder, with create returning an InternalVideo.
 */
package sdk.miraeye.player;

import android.view.Surface;
import android.view.SurfaceHolder;

public abstract class Video {

	public static Video create() {
		return new InternalVideo();
	}

	public abstract int getVideoWidth();
	public abstract int getVideoHeight();
	public abstract void dispose();
	public abstract void attachNetStream(NetStream netStream);
	public abstract void setSurface(Surface surface);
	public abstract void setDisplay(SurfaceHolder display);
}
