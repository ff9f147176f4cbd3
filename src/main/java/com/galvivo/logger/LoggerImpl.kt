/*
 * Logcat helpers; the one-argument d and the API called and returned logs use the fixed tag, the
 * others use the caller's tag.
 */
package com.galvivo.logger

import android.util.Log

object LoggerImpl {
    private const val TAG = "Hive"

    fun d(msg: String) {
        Log.d(TAG, msg)
    }

    fun d(tag: String, msg: String) {
        Log.d(tag, msg)
    }

    fun i(tag: String, msg: String) {
        Log.i(tag, msg)
    }

    fun apiCalledLog(tag: String, msg: String) {
        Log.i(TAG, "[$tag] called: $msg")
    }

    fun apiReturnLog(tag: String, msg: String) {
        Log.i(TAG, "[$tag] returned: $msg")
    }
}
