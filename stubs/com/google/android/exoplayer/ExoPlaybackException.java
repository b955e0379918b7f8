// Stand-in for ExoPlayer r1, which no served registry has: only the members that
// sdk.miraeye.player.SoupDataSource uses.
package com.google.android.exoplayer;

/**
 * This stub has only the default constructor, whereas ExoPlayer's ExoPlaybackException is built
 * with a message or a cause.
 */
public class ExoPlaybackException extends Exception {
}
