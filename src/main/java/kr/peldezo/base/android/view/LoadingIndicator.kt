package kr.peldezo.base.android.view

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.widget.ProgressBar

/**
 * One non-cancelable progress dialog at a time. show replaces any dialog still open.
 */
object LoadingIndicator {
    private var dialog: Dialog? = null

    fun show(activity: Activity) {
        dismiss()
        dialog = AlertDialog.Builder(activity)
                .setView(ProgressBar(activity))
                .setCancelable(false)
                .show()
    }

    fun dismiss() {
        // The dialog's window is gone once its activity is destroyed, so dismiss may throw.
        dialog?.let { if (it.isShowing) runCatching { it.dismiss() } }
        dialog = null
    }
}
