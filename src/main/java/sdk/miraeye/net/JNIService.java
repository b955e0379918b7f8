/*
 * Static native entry points; MainLoop calls init once, then calls pulse repeatedly.
 */
package sdk.miraeye.net;

class JNIService {
    static {
        System.loadLibrary("miraeyej");
    }

    static native boolean init();
    static native boolean pulse();
}
