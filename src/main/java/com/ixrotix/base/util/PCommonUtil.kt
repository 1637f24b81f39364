package com.ixrotix.base.util

import android.content.Context

import java.util.UUID

object PCommonUtil {
    /**
     * A random UUID made on the first call and kept in the default SharedPreferences, so every
     * caller gets the same value.
     */
    @Synchronized
    fun getDeviceUUID(context: Context): String =
        PPreferences.getString(context, "pref_device_uuid")
            ?: UUID.randomUUID().toString().also { PPreferences.putString(context, "pref_device_uuid", it) }
}
