// Stand-in for the crash guard library's handler: what the guard reports.
package crash;

public abstract class CrashHandler {
    /** An exception on another thread, which the guard has caught. */
    public abstract void onUncaughtExceptionHappened(Thread thread, Throwable e);

    /** An exception on the main thread, whose loop the guard keeps running. */
    public abstract void onBandageExceptionHappened(Throwable e);

    /** An exception while the main thread drew a frame: the screen may stay blank. */
    public abstract void onMayBeBlackScreen(Throwable e);

    public abstract void onGuardStarted();
}
