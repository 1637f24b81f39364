/*
 * Handles the daily hanja switch. The choice is saved to preferences, the detail text is enabled
 * to match, and HanjaApplication schedules or cancels the alarm. Turning the switch on can also
 * start the notification permission request.
 */
package com.ixrotix.hanja.view.fragment.daily

import android.content.pm.PackageManager
import android.os.Build
import android.widget.CompoundButton
import androidx.core.content.ContextCompat
import com.ixrotix.base.util.PPreferences
import com.ixrotix.hanja.HanjaApplication

/**
 * Turns the daily hanja alarm on or off and saves the choice.
 */
class DailyToggleListener(private val fragment: DailyFragment) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        val context = fragment.requireContext()
        // The flag is saved first, so the stored value follows the switch whatever the scheduling
        // calls do.
        PPreferences.putBoolean(context, "pref_daily_hanja_enabled", isChecked)
        fragment.binding.textDailyHanjaDetail.isEnabled = isChecked
        if (isChecked) {
            // The alarm is registered before the permission check, so it stays scheduled even if
            // the request is refused.
            HanjaApplication.registDailyHanjaPush(context)
            // From Android 13 (API 33) notifications need the runtime permission.
            val permission = "android.permission.POST_NOTIFICATIONS"
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                // The denied flag is raised while the permission is still missing, before the
                // request is launched; the answer comes back through the fragment's launcher.
                fragment.viewModel.notificationPermissionDenied.value = true
                fragment.notificationPermissionLauncher.launch(permission)
            }
        } else {
            HanjaApplication.cancelDailyHanjaPush(context)
        }
    }
}
