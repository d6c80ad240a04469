// Stand-in for Crashlytics (com.crashlytics.android.Crashlytics): crash log lines go to android.util.Log.
package com.crashlytics.android;

import android.util.Log;

public final class Crashlytics {

    public static void log(String msg) {
        Log.i("Crashlytics", msg);
    }
}
