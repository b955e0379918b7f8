// Stand-in for ExoPlayer r1, which no served registry has: only the members that
// sdk.miraeye.player.SoupDataSource uses.
package com.google.android.exoplayer;

/**
 * The player that the app hands to a DataSource; it reports its state changes to its listeners.
 */
public interface ExoPlayer {

	int STATE_READY = 4;
	int STATE_ENDED = 5;

	interface Listener {
		void onPlayerStateChanged(boolean playWhenReady, int playbackState);
		void onPlayWhenReadyCommitted();
		void onPlayerError(ExoPlaybackException error);
	}

	/**
	 * This stub declares only addListener, whereas ExoPlayer's interface also prepares, seeks,
	 * stops and releases.
	 */
	void addListener(Listener listener);

}
