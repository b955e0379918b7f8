/*
 * Package-only hooks to dispatch events and attach the video that receives frames.
 */
package sdk.miraeye.player;

abstract class InternalNetStream extends NetStream {
	abstract void dispatchEvent(Object event);
	abstract void setVideo(InternalVideo video);
}
