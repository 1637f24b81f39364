/*
 * Robolectric tests for three pieces of scheduling: LocalPush alarms, RefreshTask's delayed
 * runnables and BaseApplication's background flag. Each test drives the real code and checks the
 * outcome through Robolectric. The alarm test reads the shadow AlarmManager's scheduled list, the
 * refresh test advances the main looper's clock, and the background test steps the process
 * lifecycle registry by hand.
 */
package com.ixrotix.base

import android.app.AlarmManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import org.robolectric.RuntimeEnvironment
import com.ixrotix.base.push.LocalPush
import com.ixrotix.base.util.RefreshTask
import java.time.Duration
import kr.peldezo.base.android.BaseApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SchedulingTest {
    class Receiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {}
    }

    @Test
    fun localPushSetsReplacesAndCancelsTheAlarm() {
        val context = RuntimeEnvironment.getApplication()
        val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))
        val pending = LocalPush.createPendingIntent(context, Receiver::class.java, "daily")

        assertTrue(LocalPush.registRegularPush(context, pending, 1_000_000L))
        // The second PendingIntent uses the same receiver and "daily" key, so it matches the first
        // and the alarm is replaced rather than added: one entry remains, due at 2,000,000.
        assertTrue(LocalPush.registRegularPush(context, LocalPush.createPendingIntent(context, Receiver::class.java, "daily"), 2_000_000L))
        assertEquals(1, alarms.scheduledAlarms.size)
        assertEquals(2_000_000L, alarms.peekNextScheduledAlarm()!!.triggerAtTime)
        // RTC_WAKEUP means the trigger is a wall-clock time in milliseconds and wakes the device.
        assertEquals(AlarmManager.RTC_WAKEUP, alarms.peekNextScheduledAlarm()!!.type)

        // Cancelling through the first PendingIntent also removes the replacement alarm, because
        // the two intents match.
        assertTrue(LocalPush.cancelPush(context, pending))
        assertNull(alarms.peekNextScheduledAlarm())
    }

    @Test
    fun refreshTaskStopRemovesOnlyTheLatestRunnable() {
        val ran = mutableListOf<String>()
        val task = RefreshTask("test")
        task.start({ ran.add("first") }, 100)
        // The second start does not remove the first runnable. Both are queued and stop removes
        // only the latest, so after 200 ms only "first" has run.
        task.start({ ran.add("second") }, 100)
        task.stop()
        // idleFor advances the paused main looper's clock and runs everything due within those 200
        // ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals(listOf("first"), ran)

        // The task can be started again after stop, and the new runnable runs normally.
        task.start({ ran.add("third") }, 100)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals(listOf("first", "third"), ran)
    }

    @Test
    fun appIsBackgroundOnlyAfterTheProcessStops() {
        val app = RuntimeEnvironment.getApplication() as BaseApplication
        // The process lifecycle is driven as ProcessLifecycleOwner would; it outlives single tests.
        val process = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        // ON_START comes first, so the flag starts from a known foreground state whatever earlier
        // tests left.
        process.handleLifecycleEvent(Lifecycle.Event.ON_START)
        assertFalse(app.isAppBackground)
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        assertTrue(app.isAppBackground)
        process.handleLifecycleEvent(Lifecycle.Event.ON_START)
        assertFalse(app.isAppBackground)
    }
}
