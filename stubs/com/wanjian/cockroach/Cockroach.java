// Stand-in for the Cockroach crash guard library: the main thread's loop is run again after an exception
// (reported as a bandage, or as a possible black screen when it came from drawing a frame), and
// an uncaught exception of any other thread is reported instead of ending the process.
package com.wanjian.cockroach;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class Cockroach {
    private static boolean installed;

    public static synchronized void install(Context context, ExceptionHandler handler) {
        if (installed) {
            return;
        }
        installed = true;
        Thread.setDefaultUncaughtExceptionHandler(handler::onUncaughtExceptionHappened);
        new Handler(Looper.getMainLooper()).post(() -> {
            handler.onEnterSafeMode();
            while (true) {
                try {
                    Looper.loop();
                } catch (Throwable e) {
                    if (fromFrame(e)) {
                        handler.onMayBeBlackScreen(e);
                    } else {
                        handler.onBandageExceptionHappened(e);
                    }
                }
            }
        });
    }

    private static boolean fromFrame(Throwable e) {
        for (StackTraceElement element : e.getStackTrace()) {
            if ("android.view.Choreographer".equals(element.getClassName()) && "doFrame".equals(element.getMethodName())) {
                return true;
            }
        }
        return false;
    }
}
