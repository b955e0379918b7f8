/*
 * Receives encoded media as a format, flag bits, a timestamp and bytes; flush ends the stream.
 */
package sdk.miraeye.codec;

import android.media.MediaFormat;

public interface DataSink {
	
	void write(MediaFormat format, int flags, long pts, byte[] rawdata);
	void flush();

}
