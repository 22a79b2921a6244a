package com.xm.ark.base.utils.thread;

import android.os.Handler;
import android.os.Looper;

public final class ThreadUtils {
    /**
     * Bound to the main looper when the class loads.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static void runInUIThread(Runnable runnable) {
        // By default, a caller already on the UI thread runs the runnable at once.
        runInUIThread(runnable, true);
    }

    /**
     * @param runNowOnUIThread on the UI thread, run at once; else the runnable is posted
     */
    public static void runInUIThread(Runnable runnable, boolean runNowOnUIThread) {
        // Off the UI thread, or when running at once is not asked for, the runnable is posted and
        // runs after the caller returns.
        if (runNowOnUIThread && Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            MAIN.post(runnable);
        }
    }
}
