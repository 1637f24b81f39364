package com.ixrotix.hanja.view.fragment

import android.view.View
import androidx.fragment.app.Fragment

/**
 * Goes back count screens through the activity's Back handling, as the Back key would.
 */
class BackClickListener(private val count: Int, private val fragment: Fragment) : View.OnClickListener {
    override fun onClick(v: View) {
        // The activity is taken first: after the first step the fragment may be detached.
        val activity = fragment.activity ?: return
        repeat(count) { activity.onBackPressed() }
    }
}
