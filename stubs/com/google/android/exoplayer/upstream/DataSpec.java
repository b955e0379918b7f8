// Stand-in for ExoPlayer r1, which no served registry has: only the members that
// sdk.miraeye.player.SoupDataSource uses.
package com.google.android.exoplayer.upstream;

import android.net.Uri;

/**
 * Where a DataSource reads from.
 */
public final class DataSpec {

	public final Uri uri;

	/**
	 * This stub keeps only the uri; ExoPlayer's DataSpec also carries position, length, key and
	 * flags.
	 */
	public DataSpec(Uri uri) {
		this.uri = uri;
	}

}
