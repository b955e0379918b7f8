// Stand-in for ExoPlayer r1, which no served registry has: only the members that
// sdk.miraeye.player.SoupDataSource uses.
package com.google.android.exoplayer.upstream;

import java.io.IOException;

/**
 * A source of bytes the player reads: open, then read until it returns -1, then close.
 */
public interface DataSource {

	long open(DataSpec dataSpec) throws IOException;
	void close() throws IOException;
	int read(byte[] buffer, int offset, int readLength) throws IOException;

}
