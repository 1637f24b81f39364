package com.ixrotix.hanja

import android.content.Context
import androidx.preference.PreferenceManager
import com.google.firebase.auth.FirebaseAuth
import com.ixrotix.base.push.LocalPush
import java.util.Calendar
import kr.peldezo.base.android.BaseApplication

class HanjaApplication : BaseApplication() {

    /**
     * When true, MainActivity closes instead of showing the main screen.
     */
    val suspendMonetization = false

    /**
     * The access and refresh tokens the server returns at login.
     */
    object AuthHelper {
        fun saveTokens(context: Context, access: String, refresh: String) {
            prefs(context).edit().putString("pref_access_token", access).putString("pref_refresh_token", refresh).apply()
        }

        fun clearTokens(context: Context) {
            prefs(context).edit().remove("pref_access_token").remove("pref_refresh_token").apply()
        }

        fun getAccessToken(context: Context): String? = prefs(context).getString("pref_access_token", null)
    }

    companion object {
        const val ACTION_DAILY_HANJA = "com.ixrotix.hanja.action.DAILY_HANJA"

        // Firebase ID tokens last an hour; a refresh is asked for a few minutes before that.
        private const val TOKEN_REFRESH_MILLIS = 55 * 60 * 1000L

        private fun prefs(context: Context) = PreferenceManager.getDefaultSharedPreferences(context)

        /**
         * True when no token time is saved, or it is older than 55 minutes (or in the future).
         */
        fun needFirebaseTokenRefresh(context: Context): Boolean =
            System.currentTimeMillis() - prefs(context).getLong("pref_firebase_token_time", 0L) !in 0..TOKEN_REFRESH_MILLIS

        fun saveFirebaseTokenTime(context: Context) {
            prefs(context).edit().putLong("pref_firebase_token_time", System.currentTimeMillis()).apply()
        }

        fun isLoggedIn(context: Context): Boolean = FirebaseAuth.getInstance().currentUser != null

        fun logout(context: Context) {
            FirebaseAuth.getInstance().signOut()
            AuthHelper.clearTokens(context)
        }

        /**
         * Sets the alarm for the next occurrence of the chosen time, today or tomorrow.
         */
        fun registDailyHanjaPush(context: Context) {
            val next = Calendar.getInstance().apply {
                set(Calendar.HOUR_OF_DAY, prefs(context).getInt("pref_daily_hanja_hour", 8))
                set(Calendar.MINUTE, prefs(context).getInt("pref_daily_hanja_minute", 30))
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
                if (timeInMillis <= System.currentTimeMillis()) add(Calendar.DAY_OF_MONTH, 1)
            }
            LocalPush.registRegularPush(context, dailyHanjaPendingIntent(context), next.timeInMillis)
        }

        fun cancelDailyHanjaPush(context: Context) {
            LocalPush.cancelPush(context, dailyHanjaPendingIntent(context))
        }

        private fun dailyHanjaPendingIntent(context: Context) =
            LocalPush.createPendingIntent(context, DailyHanjaReceiver::class.java, ACTION_DAILY_HANJA)
    }
}
