/*
 * Provides lazily created shared executors: a background pool of one thread and a main-thread
 * executor that posts to a Handler on the main Looper. runOnMainThread runs an action at once when
 * already on the main thread and posts it otherwise. newThreadFactory builds the factory
 * DecodeDispatcher uses for its pool.
 */
package app.scan.decode;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadUtils {
    public static Executor backgroundExecutor;
    public static Executor mainExecutor;

    public static Handler mainHandler;

    public static synchronized Executor getBackgroundExecutor() {
        if (backgroundExecutor == null) {
            backgroundExecutor = new ThreadPoolExecutor(1, 1, 5,
                    TimeUnit.SECONDS, new LinkedBlockingQueue<>());
            ThreadPoolExecutor pool = (ThreadPoolExecutor) backgroundExecutor;
            // With core-thread timeout, the single thread exits after 5 idle seconds and a new one
            // starts on the next task.
            pool.allowCoreThreadTimeOut(true);
        }
        return backgroundExecutor;
    }

    public static synchronized Executor getMainExecutor() {
        if (mainExecutor == null) {
            // mainHandler is set only here, so getMainHandler returns null until getMainExecutor
            // has been called once.
            mainHandler = new Handler(Looper.getMainLooper());
            mainExecutor = new Executor() {
                @Override
                public void execute(Runnable command) {
                    getMainHandler().post(command);
                }
            };
        }
        return mainExecutor;
    }

    public static void runOnMainThread(Runnable action) {
        if (action == null) {
            return;
        }
        // On the main thread the action runs synchronously before this returns; from any other
        // thread it runs later, after the post.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            ThreadUtils.getMainExecutor().execute(action);
        } else {
            action.run();
        }
    }

    public static Handler getMainHandler() {
        return mainHandler;
    }

    public static ThreadFactory newThreadFactory(final String threadName, final boolean daemon) {
        return new ThreadFactory() {
            public Thread newThread(Runnable r) {
                // Every thread from one factory gets the same name, and the daemon flag is applied
                // exactly as passed.
                Thread thread = new Thread(r, threadName);
                thread.setDaemon(daemon);
                return thread;
            }
        };
    }
}
