/*
 * Wraps android.util.Log so callers pass only a message; every level writes under the same tag.
 */
package kr.peldezo.base.android.util

import android.util.Log

/**
 * Writes to logcat under tag.
 */
class Logger(val tag: String) {
    fun debug(msg: String) {
        Log.d(tag, msg)
    }

    fun info(msg: String) {
        Log.i(tag, msg)
    }

    fun error(msg: String) {
        Log.e(tag, msg)
    }
}
