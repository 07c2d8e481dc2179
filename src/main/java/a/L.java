package a;

import android.util.Log;

/**
 * Trace and exception logging through the Android log.
 */
public class L {

    private static final String TAG = "L";

    public static void t(String msg) {
        Log.d(TAG, msg);
    }

    public static void ex(Exception e) {
        Log.e(TAG, e.toString(), e);
    }
}
