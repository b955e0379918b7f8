// Stand-in for ExoPlayer r1, which no served registry has: only the members that
// sdk.miraeye.player.SoupDataSource uses.
package com.google.android.exoplayer;

public final class C {

	/** The length open() reports for a stream whose end is not known. */
	public static final int LENGTH_UNBOUNDED = -1;

	private C() {
	}

}
