/*
 * Accumulates "key=value" notes after a name in one StringBuilder; log and getLog both synchronize
 * on the Logger, so notes from several threads never interleave in the middle of a pair.
 */
package sdk.miraeye.codec;

/**
 * Collects key-value notes under a name; getLog gives them as "name: key=value, ...".
 */
class Logger {

	private StringBuilder _log;

	Logger(String name) {
		_log = new StringBuilder(name).append(':');
	}

	synchronized void log(String key, String value) {
		// Logger("analyzer") followed by log("w", "64") reads back as "analyzer: w=64".
		_log.append(' ').append(key).append('=').append(value);
	}

	synchronized String getLog() {
		return _log.toString();
	}

}
