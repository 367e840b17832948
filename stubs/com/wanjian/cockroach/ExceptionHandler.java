// Stand-in for the Cockroach crash guard library's handler: what the guard reports.
package com.wanjian.cockroach;

public abstract class ExceptionHandler {
    /** An exception on another thread, which the guard has caught. */
    public abstract void onUncaughtExceptionHappened(Thread thread, Throwable e);

    /** An exception on the main thread, whose loop the guard keeps running. */
    public abstract void onBandageExceptionHappened(Throwable e);

    /** An exception while the main thread drew a frame: the screen may stay blank. */
    public abstract void onMayBeBlackScreen(Throwable e);

    /** The guard has taken over the main thread's loop. */
    public abstract void onEnterSafeMode();
}
