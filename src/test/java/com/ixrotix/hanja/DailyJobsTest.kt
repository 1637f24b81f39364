/*
 * Exercises the daily-hanja feature under Robolectric: opening the daily screen from the menu, the
 * settings dialog and its summary line, the on/off switch and the alarm it sets, and the
 * receiver's notification and the tap that leads back to the screen. Each test runs against the
 * stub API server that JobTest starts, and compares what the screen shows with what the same
 * server returns when asked directly through served. Preferences with the pref_daily_hanja_ prefix
 * carry state between the UI, the receiver and the assertions, so tearDown clears them after every
 * test. Alarms and notifications are read from Robolectric's shadows of the system services.
 */
package com.ixrotix.hanja

import android.app.AlarmManager
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import android.widget.TimePicker
import androidx.navigation.fragment.findNavController
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.innovattic.rangeseekbar.RangeSeekBar
import com.ixrotix.hanja.host.Host
import com.ixrotix.hanja.host.screen
import com.ixrotix.hanja.host.api
import com.ixrotix.hanja.host.rowTexts
import com.ixrotix.hanja.ui.daily.DailyFragment
import com.ixrotix.hanja.ui.hanja.HanjaFragment
import com.ixrotix.hanja.view.MainActivity
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class DailyJobsTest : JobTest() {
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    private val days = listOf("sunday", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday")
    /**
     * Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting one indexes
     * days directly. The result names the per-day preference the receiver reads.
     */
    private val today get() = days[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1]
    /**
     * Key that marks the stored daily list as today's, in yyyyMMdd form. The tests compare the
     * stored "date" field against it, and write an old key to force a new list.
     */
    private val todayKey get() = SimpleDateFormat("yyyyMMdd").format(Date())

    @After
    fun tearDown() {
        // commit writes synchronously, so the next test starts from empty preferences and the
        // default summary.
        prefs.edit().clear().commit()
    }

    /**
     * Sends the stub server the same kind of request the daily screen is expected to make (five
     * hanja, is_remembered true) and returns the hanja in reply order. The comparison with rows
     * only holds if the stub answers the same request with the same list.
     */
    private fun served(start: String, end: String) = Host.api("daily/daily", JSONObject().put("grade_start", start).put("grade_end", end)
        .put("hanja_count", 5).put("is_remembered", true)).getJSONObject("result").getJSONArray("list").let { l -> (0 until l.length()).map { l.getJSONObject(it).getString("hanja") } }

    private fun rows(a: MainActivity) = Host.rowTexts(a.findViewById(R.id.list), R.id.text_hanja)

    /** Opens the daily screen from the menu and waits for its list. */
    private fun openDaily(a: MainActivity, count: Int = 5) {
        a.findViewById<View>(R.id.navigation_menu).performClick()
        // The daily button belongs to the menu screen, so it can only be found after that screen
        // has been built.
        assertTrue(Host.idleUntil { a.findViewById<View>(R.id.btn_daily_hanja) != null })
        a.findViewById<View>(R.id.btn_daily_hanja).performClick()
        // Waits for both the screen and the item count. The default count of 5 matches hanja_count
        // in served, and a stored list of a different size passes its own count.
        assertTrue(Host.idleUntil { Host.screen(a) is DailyFragment && a.findViewById<RecyclerView>(R.id.list)?.adapter?.itemCount == count })
    }

    /**
     * The !! calls fail the test at once if no screen or destination is current.
     */
    private fun destination(a: MainActivity) = Host.screen(a)!!.findNavController().currentDestination!!.id

    @Test
    fun dailyScreenJob() {
        val a = Host.launchMain().get()
        openDaily(a)
        assertEquals("오늘의 한자 (${SimpleDateFormat("yyyy-MM-dd").format(Date())})", a.findViewById<TextView>(R.id.text_date).text)
        assertEquals(served("8", "4"), rows(a))
        assertEquals(todayKey, JSONObject(prefs.getString("pref_daily_hanja_stored", null)!!).getString("date"))
        val detail = a.findViewById<TextView>(R.id.text_daily_hanja_detail)
        // With cleared preferences the summary shows the default range 8급~4급, Monday to Friday, at
        // 8:30 in the morning.
        assertEquals("[8급~4급] 월,화,수,목,금 오전 8:30 알림", detail.text)

        detail.performClick()
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        // Setting the thumbs to positions 1 and 3 gives 7급 and 5급: the grade number drops by one
        // for each step along the bar.
        d.findViewById<RangeSeekBar>(R.id.seek_bar).apply { minThumbValue = 1; maxThumbValue = 3 }
        assertEquals("7급", d.findViewById<TextView>(R.id.text_grade_start).text)
        assertEquals("5급", d.findViewById<TextView>(R.id.text_grade_end).text)
        // Hour 21 and minute 5 appear in the summary in 12-hour form, as 오후 9:05.
        d.findViewById<TimePicker>(R.id.time_picker).apply { hour = 21; minute = 5 }
        d.findViewById<CheckBox>(R.id.check_sunday).performClick()
        // The two clicks tick Sunday and Saturday on top of the default Monday to Friday, so all
        // seven days are chosen and the summary says 매일 instead of listing them.
        d.findViewById<CheckBox>(R.id.check_saturday).performClick()
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(Host.idleUntil { detail.text == "[7급~5급] 매일 오후 9:05 알림" })
        // The saved values are the seek bar positions and the 24-hour time, not the grade labels.
        assertEquals(listOf(1, 3, 21, 5), listOf("grade_start", "grade_end", "hour", "minute").map { prefs.getInt("pref_daily_hanja_$it", -1) })
        assertTrue(days.all { prefs.getBoolean("pref_daily_hanja_$it", false) })

        val switch = a.findViewById<View>(R.id.switch_daily_hanja)
        switch.performClick()
        assertTrue(prefs.getBoolean("pref_daily_hanja_enabled", false))
        // Reads the time of the alarm the switch just set.
        val at = Calendar.getInstance().apply { timeInMillis = alarms.peekNextScheduledAlarm()!!.triggerAtTime }
        assertEquals(listOf(21, 5), listOf(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE)))
        // The alarm must fall within the next 24 hours. It is at 21:05 today if that time has not
        // yet passed, and at 21:05 tomorrow otherwise.
        assertTrue(at.timeInMillis - System.currentTimeMillis() in 1..24 * 3600 * 1000L)
        switch.performClick()
        // A second click switches the feature off and cancels the pending alarm.
        assertNull(alarms.peekNextScheduledAlarm())

        a.findViewById<View>(R.id.fat_hanja).performClick()
        // The study screen opens on the first of the five daily hanja.
        assertTrue(Host.idleUntil { (Host.screen(a) as? HanjaFragment)?.view?.findViewById<TextView>(R.id.text_index)?.text == "1 / 5" })
        assertEquals("daily", (Host.screen(a) as HanjaFragment).type)
        assertTrue(Host.screenTexts(a.window.decorView).containsAll(listOf("오늘의 한자", served("8", "4")[0])))
    }

    @Test
    fun dailyListIsKeptForTheDayAndSummaryFollowsPreferences() {
        // A list stored today is shown as stored: no request replaces it.
        val stored = JSONArray().put(JSONObject().put("hanja", "水").put("huneum", "물 수").put("grade_name", "8급").put("busu", "水").put("chonghoek", "4"))
        // Stores a one-item list already marked with today's key, with the time set to noon and
        // Monday and Friday switched off.
        prefs.edit().putString("pref_daily_hanja_stored", JSONObject().put("list", stored).put("date", todayKey).toString())
            .putInt("pref_daily_hanja_hour", 12).putInt("pref_daily_hanja_minute", 0)
            .putBoolean("pref_daily_hanja_monday", false).putBoolean("pref_daily_hanja_friday", false).commit()
        val a = Host.launchMain().get()
        openDaily(a, 1)
        // The 1000 ms wait must time out without the rows changing. That shows no reply from the
        // server replaced the stored list.
        assertFalse(Host.idleUntil(1000) { rows(a) != listOf("水") })
        // Monday and Friday are off, so only Tuesday to Thursday remain; noon appears as 오후 12:00.
        assertEquals("[8급~4급] 화,수,목 오후 12:00 알림", a.findViewById<TextView>(R.id.text_daily_hanja_detail).text)
        // The stored item has no "is_checked": it opens as not remembered.
        a.findViewById<View>(R.id.fat_hanja).performClick()
        assertTrue(Host.idleUntil { (Host.screen(a) as? HanjaFragment)?.view?.findViewById<TextView>(R.id.text_index)?.text == "1 / 1" })
        assertFalse((Host.screen(a) as HanjaFragment).binding.btnRemember.isChecked)
        a.onBackPressed()
        // Back from the study screen returns to the daily screen.
        assertTrue(Host.idleUntil { Host.screen(a) is DailyFragment })

        // A list from another day is replaced by one for the saved grade positions (7급~5급) and stored for today.
        a.onBackPressed()
        // An old date key makes the stored list stale. Positions 1 and 3 are the same ones the
        // dialog in dailyScreenJob saves for 7급~5급.
        prefs.edit().putString("pref_daily_hanja_stored", JSONObject().put("list", stored).put("date", "20000101").toString())
            .putInt("pref_daily_hanja_grade_start", 1).putInt("pref_daily_hanja_grade_end", 3).commit()
        openDaily(a)
        assertEquals(served("7", "5"), rows(a))
        // The new list replaces the stored one under today's key.
        assertEquals(todayKey, JSONObject(prefs.getString("pref_daily_hanja_stored", null)!!).getString("date"))
    }

    @Test
    fun dailyNotificationJob() {
        // Ticks today's day so that the receiver posts a notification when the alarm fires.
        prefs.edit().putBoolean("pref_daily_hanja_$today", true).commit()
        val controller = Host.launchMain()
        val a = controller.get()
        openDaily(a)
        // Switching on schedules the alarm that is fired below.
        a.findViewById<View>(R.id.switch_daily_hanja).performClick()

        // Sending the alarm's PendingIntent delivers the same broadcast the system would send at
        // the set time.
        alarms.peekNextScheduledAlarm()!!.operation!!.send()
        assertTrue(Host.idleUntil { notifications.allNotifications.isNotEmpty() })
        val n = notifications.allNotifications.single()
        val list = JSONObject(prefs.getString("pref_daily_hanja_stored", null)!!).getJSONArray("list")
        assertEquals("오늘의 한자", n.extras.getString("android.title"))
        // The body lists every stored hanja as "hanja huneum", joined by commas, in stored order.
        assertEquals((0 until list.length()).joinToString(", ") { list.getJSONObject(it).let { h -> h.getString("hanja") + " " + h.getString("huneum") } },
            n.extras.getCharSequence("android.text").toString())
        // Firing the alarm sets the next one while the feature stays switched on.
        assertNotNull(alarms.peekNextScheduledAlarm())

        // The tap reaches the running MainActivity (singleTop) on the home screen.
        val tap = shadowOf(n.contentIntent).savedIntent
        // The tap intent carries option daily_hanja, which is what selects the daily screen.
        assertEquals("daily_hanja", tap.getStringExtra("option"))
        a.findViewById<View>(R.id.navigation_home).performClick()
        // Moves to home first, so that reaching the daily screen can only come from the tap.
        assertTrue(Host.idleUntil { destination(a) == R.id.navigation_home })
        // newIntent hands the tap to the running activity rather than starting a second one.
        controller.newIntent(Intent(tap))
        assertTrue(Host.idleUntil { Host.screen(a) is DailyFragment })
    }

    @Test
    fun receiverKeepsToChosenDaysAndTapOpensDailyScreen() {
        // Today, switched off, with yesterday's list: the plain text and no next alarm.
        prefs.edit().putBoolean("pref_daily_hanja_$today", true)
            .putString("pref_daily_hanja_stored", JSONObject().put("list", JSONArray()).put("date", "20000101").toString()).commit()
        // Only today's flag is set and the switch preference was cleared, so the feature is off.
        // The stored list is empty and dated in the past, so the body falls back to the generic
        // prompt.
        DailyHanjaReceiver().onReceive(app, Intent(HanjaApplication.ACTION_DAILY_HANJA))
        val n = notifications.allNotifications.single()
        assertEquals("오늘의 한자를 확인해 보세요.", n.extras.getCharSequence("android.text").toString())
        // Switched off, the receiver posts the notification but sets no next alarm.
        assertNull(alarms.peekNextScheduledAlarm())

        // Another day than today: no notification, but the next alarm is set while switched on.
        prefs.edit().putBoolean("pref_daily_hanja_$today", false).putBoolean("pref_daily_hanja_enabled", true).commit()
        // Clears the first notification so the emptiness check below only sees what the second
        // call posts.
        app.getSystemService(NotificationManager::class.java).cancelAll()
        DailyHanjaReceiver().onReceive(app, Intent(HanjaApplication.ACTION_DAILY_HANJA))
        assertTrue(notifications.allNotifications.isEmpty())
        // With the switch on, the next alarm is set even though today is not a chosen day.
        assertNotNull(alarms.peekNextScheduledAlarm())

        // A cold start from the tap shows the daily screen; a second tap there does not stack another one.
        val tap = shadowOf(n.contentIntent).savedIntent
        // Starts the activity from the first notification's tap, as a cold start.
        val controller = Host.launchMain(Intent(tap))
        val a = controller.get()
        assertTrue(Host.idleUntil { Host.screen(a) is DailyFragment })
        controller.newIntent(Intent(tap))
        assertTrue(Host.idleUntil { Host.screen(a) is DailyFragment && Host.screen(a)!!.isResumed })
        // Home sits directly below the daily screen, so the second tap reused the existing daily
        // entry instead of pushing a new one.
        assertEquals(R.id.navigation_home, Host.screen(a)!!.findNavController().previousBackStackEntry!!.destination.id)
    }
}
