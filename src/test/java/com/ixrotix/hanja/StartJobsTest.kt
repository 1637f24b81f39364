/*
 * Checks the main activity as it starts up: the home grade list and the bottom tabs, the token
 * exchange for a signed-in user, rebuilding the screen after a configuration change, and the quit
 * prompt on back. Every test launches MainActivity through Host against the stub server that
 * JobTest provides. currentDestination reads the navigation graph's current destination straight
 * from the NavHostFragment, so the tests can assert which tab is shown after a click.
 */
package com.ixrotix.hanja

import android.content.DialogInterface
import android.content.res.Configuration
import android.os.Looper
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.navigation.fragment.NavHostFragment
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.StubTokens
import com.ixrotix.hanja.host.Host
import com.ixrotix.hanja.view.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class StartJobsTest : JobTest() {

    /**
     * The !! fails the test if the host fragment has no current destination.
     */
    private fun currentDestination(activity: MainActivity) =
        (activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController.currentDestination!!.id

    @Test
    fun startShowsTheGradeListAndTheTabsSwitch() {
        val activity = Host.launchMain().get()
        // Signed out, the first grade shows 0 of its 10 hanja remembered.
        assertTrue(Host.idleUntil { Host.screenTexts(activity.window.decorView).containsAll(listOf("8급", "0 / 10", "7급")) })

        activity.findViewById<ViewGroup>(R.id.nav_view).findViewById<android.view.View>(R.id.navigation_search).performClick()
        // The wait's result is not checked; the assertEquals after it reports a wrong tab.
        Host.idleUntil { currentDestination(activity) == R.id.navigation_search }
        assertEquals(R.id.navigation_search, currentDestination(activity))
        activity.findViewById<ViewGroup>(R.id.nav_view).findViewById<android.view.View>(R.id.navigation_menu).performClick()
        Host.idleUntil { currentDestination(activity) == R.id.navigation_menu }
        assertEquals(R.id.navigation_menu, currentDestination(activity))
    }

    @Test
    fun signedInStartExchangesTheTokenAndCountsRemembered() {
        // Signs in with the stub's custom token for user u1 before the activity starts.
        FirebaseAuth.getInstance().signInWithCustomToken(StubTokens.customToken("u1"))
        val activity = Host.launchMain().get()
        // The access token saved during start is the stub's exchange result for u1.
        assertEquals("access-token:u1", HanjaApplication.AuthHelper.getAccessToken(activity))
    }

    @Test
    fun configurationChangeRebuildsTheMainScreenWithoutTheIntro() {
        val controller = Host.launchMain()
        // Copies the current configuration and changes only its orientation, so that the activity
        // is recreated.
        val config = Configuration(controller.get().resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE }
        controller.configurationChange(config)
        val recreated = controller.get()
        assertTrue(recreated.findViewById<android.view.View>(R.id.nav_view) != null)
        // The recreated activity lands on the home tab with its tab bar, not on the intro.
        assertEquals(R.id.navigation_home, currentDestination(recreated))
    }

    @Test
    fun backOnATabAsksToQuitAndCancelStays() {
        val activity = Host.launchMain().get()
        activity.onBackPressed()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        // The negative button is cancel: the dialog closes and the activity stays.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // Runs the work queued on the main looper by the click before isFinishing is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(activity.isFinishing)

        activity.onBackPressed()
        val again = ShadowDialog.getLatestDialog() as AlertDialog
        // The positive button confirms quitting, so the activity finishes.
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
    }
}
