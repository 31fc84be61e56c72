/*
 * Sends all app logging to android.util.Log under one tag; @JvmStatic lets Java code call OgLog.d
 * directly.
 */
package io.ixvabex.shield.util

import android.util.Log

object OgLog {
    private const val TAG = "Shield"

    @JvmStatic
    fun d(msg: String) {
        Log.d(TAG, msg)
    }

    @JvmStatic
    fun w(msg: String) {
        Log.w(TAG, msg)
    }

    @JvmStatic
    fun e(msg: String, tr: Throwable) {
        Log.e(TAG, msg, tr)
    }
}
