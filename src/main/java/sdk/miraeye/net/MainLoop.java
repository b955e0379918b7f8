/*
 * Runs all native network work on one shared thread. First use of the class builds the singleton,
 * which calls JNIService.init and starts that Handler thread, plus a second thread that every 10
 * ms posts a pulse ahead of queued tasks.
 */
package sdk.miraeye.net;

import android.os.Handler;
import android.os.HandlerThread;

class MainLoop implements Runnable {
    static Handler myHandler() {
        return _instance._handler;
    }

    private MainLoop() {
        JNIService.init();

        HandlerThread thread = new HandlerThread("SoupMainLoop");
        thread.start();

        _handler = new Handler(thread.getLooper());
        new Thread(this, "SoupPulseThread").start();
    }

    public void run() {
        try {
            while(true) {
                Thread.sleep(10);
                _handler.postAtFrontOfQueue(new Runnable() {
                    @Override
                    public void run() {
                        pulse();
                    }
                });
            }
        } catch (InterruptedException e) {
        }
    }

    /**
     * Calls pulse until it returns false.
     */
    private void pulse() {
        while(JNIService.pulse());
    }

    private Handler _handler;
    private static MainLoop _instance = new MainLoop();
}
