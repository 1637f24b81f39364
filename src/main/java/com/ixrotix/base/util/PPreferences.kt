package com.ixrotix.base.util

import android.content.Context

import androidx.preference.PreferenceManager

/**
 * Reads and writes the default SharedPreferences, the same file PreferenceManager gives.
 */
object PPreferences {
    private fun prefs(context: Context) = PreferenceManager.getDefaultSharedPreferences(context)

    fun getInt(context: Context, key: String, defValue: Int) = prefs(context).getInt(key, defValue)

    fun putInt(context: Context, key: String, value: Int) = prefs(context).edit().putInt(key, value).apply()

    fun getString(context: Context, key: String): String? = prefs(context).getString(key, null)

    /**
     * A null value removes the key.
     */
    fun putString(context: Context, key: String, value: String?) = prefs(context).edit().putString(key, value).apply()

    fun getBoolean(context: Context, key: String, defValue: Boolean) = prefs(context).getBoolean(key, defValue)

    fun putBoolean(context: Context, key: String, value: Boolean) = prefs(context).edit().putBoolean(key, value).apply()
}
