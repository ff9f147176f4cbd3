/*
 * Writes info, debug, warning and error messages to Logcat under one fixed tag.
 */
package com.galvivo

import android.util.Log

object Logger {
    private const val TAG = "Hive"

    fun i(msg: String) {
        Log.i(TAG, msg)
    }

    fun d(msg: String) {
        Log.d(TAG, msg)
    }

    fun w(msg: String) {
        Log.w(TAG, msg)
    }

    fun e(msg: String) {
        Log.e(TAG, msg)
    }
}
