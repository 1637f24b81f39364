/*
 * Tracks whether the whole app is in the background: onCreate registers this object with the
 * process lifecycle, whose start and stop events then set isAppBackground.
 */
package kr.peldezo.base.android

import android.app.Application
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner

open class BaseApplication : Application(), LifecycleEventObserver {

    /**
     * Reads false until the first stop event arrives, and its public setter lets other code
     * overwrite it.
     */
    var isAppBackground: Boolean = false

    override fun onCreate() {
        super.onCreate()
        // Track foreground/background transitions of the whole process
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
    }

    /**
     * Final, so subclasses cannot change this handling; every event other than start and stop
     * leaves the flag as it is.
     */
    final override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_START -> {
                isAppBackground = false
                logger.debug("isAppBackground - $isAppBackground")
            }
            Lifecycle.Event.ON_STOP -> {
                isAppBackground = true
                logger.debug("isAppBackground - $isAppBackground")
            }
            else -> {
            }
        }
    }
}
