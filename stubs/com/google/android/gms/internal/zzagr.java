package com.google.android.gms.internal;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for an internal helper of Google's ads SDK, which is not served: runOnUiThread runs
 * the Runnable on the main thread, at once when called there, else posted to its Looper.
 */
public final class zzagr {

    public static void runOnUiThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }
}
