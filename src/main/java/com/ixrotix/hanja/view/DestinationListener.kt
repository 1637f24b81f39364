/*
 * Shows the bottom navigation bar only while the nav controller is on the home, search, remember
 * or menu destination, and hides it on every other destination.
 */
package com.ixrotix.hanja.view

import android.app.Activity
import android.os.Bundle
import android.view.View
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import com.ixrotix.hanja.R

/**
 * Shows the bottom navigation on the four tabs only.
 */
class DestinationListener(private val activity: Activity) : NavController.OnDestinationChangedListener {
    override fun onDestinationChanged(controller: NavController, destination: NavDestination, arguments: Bundle?) {
        // The ?. leaves visibility untouched when the activity's layout has no nav_view.
        activity.findViewById<View>(R.id.nav_view)?.visibility = when (destination.id) {
            R.id.navigation_home, R.id.navigation_search, R.id.navigation_remember, R.id.navigation_menu -> View.VISIBLE
            else -> View.GONE
        }
    }
}
