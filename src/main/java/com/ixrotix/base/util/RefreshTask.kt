/*
 * Posts a Runnable after a delay on a Handler bound to the creating thread's Looper, and stop
 * removes the last one started; tag only labels log lines.
 */
package com.ixrotix.base.util

import android.os.Handler

import kr.peldezo.base.android.logger

class RefreshTask(val tag: String) {
    private val mHandler = Handler()
    private var runnable: Runnable? = null

    @Synchronized
    fun start(runnable: Runnable, delay: Long) {
        logger.debug("start - $tag")
        this.runnable = runnable
        mHandler.postDelayed(runnable, delay)
    }

    fun stop() {
        logger.debug("stop - $tag")
        runnable?.let { mHandler.removeCallbacks(it) }
        runnable = null
    }
}
