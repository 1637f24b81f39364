/*
 * End-to-end Robolectric tests for the screens that depend on the account: the remember list, the
 * menu, login through each provider, and the theme setting. Each test launches MainActivity
 * through Host, drives it by clicking views and dialog buttons, and waits with Host.idleUntil for
 * results that arrive asynchronously. Server-side state is set up with Host.api calls that carry
 * tokens from StubTokens. The private helpers wrap tab switching, sort-dialog choices and opening
 * the login screen. tearDown clears preferences, resets night mode and signs out of every
 * provider, so each test starts signed out with default settings.
 */
package com.ixrotix.hanja

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.navigation.fragment.findNavController
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.StubTokens
import com.ixrotix.hanja.host.Host
import com.ixrotix.hanja.host.screen
import com.ixrotix.hanja.host.api
import com.ixrotix.hanja.host.rowTexts
import com.ixrotix.hanja.ui.hanja.HanjaFragment
import com.ixrotix.hanja.ui.menu.MenuFragment
import com.ixrotix.hanja.ui.remember.RememberFragment
import com.ixrotix.hanja.view.MainActivity
import com.kakao.sdk.user.UserApiClient
import com.navercorp.nid.NaverIdLoginSDK
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AccountJobsTest : JobTest() {
    /**
     * This is a getter, so each use reads the current application's default preferences.
     */
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())

    @After
    fun tearDown() {
        // commit rather than apply, so the clear has finished before the next test starts.
        prefs.edit().clear().commit()
        // Night mode is a static AppCompat setting; left at MODE_NIGHT_YES it would carry into
        // later tests.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        // The sign-in stand-ins keep their signed-in state in static objects.
        GoogleSignIn.getClient(RuntimeEnvironment.getApplication(), GoogleSignInOptions.DEFAULT_SIGN_IN).signOut()
        UserApiClient.instance.logout {}
        NaverIdLoginSDK.logout()
    }

    /**
     * Signs in to Firebase as uid, then marks each given hanja as remembered on the server for
     * that user. The order matters: with sort 0 the list comes back in this order, as
     * rememberListJob and rememberChoiceIsKeptAndSortThreeShuffles assert.
     */
    private fun signIn(uid: String, vararg remembered: String) {
        FirebaseAuth.getInstance().signInWithCustomToken(StubTokens.customToken(uid))
        Host.idleUntil { true }
        remembered.forEach { Host.api("remember/check", JSONObject().put("id_token", StubTokens.idToken(uid)).put("hanja", it).put("is_checked", true)) }
    }

    /**
     * Clicks a bottom-nav item and waits until the new screen is resumed and has a view, so later
     * findViewById calls find its widgets.
     */
    private fun tab(a: MainActivity, id: Int) {
        a.findViewById<View>(id).performClick()
        assertTrue(Host.idleUntil { Host.screen(a)?.isResumed == true && Host.screen(a)?.view != null })
    }

    /**
     * Returns null unless the current screen is RememberFragment, so a wait on the title also
     * waits for that screen to appear.
     */
    private fun title(a: MainActivity) = (Host.screen(a) as? RememberFragment)?.binding?.collapsingToolbarLayout?.title?.toString()

    /**
     * The sort button opens the sort and grade dialog, which is then the latest dialog shown.
     */
    private fun sortDialog(a: MainActivity): AlertDialog {
        a.findViewById<View>(R.id.btn_sort).performClick()
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    /**
     * sort and grade are spinner positions, not stored values: in rememberListJob positions 1 and
     * 2 save sort "1" and grade "7". The helper returns only after the dialog has closed.
     */
    private fun choose(d: AlertDialog, sort: Int, grade: Int, button: Int = DialogInterface.BUTTON_POSITIVE) {
        d.findViewById<Spinner>(R.id.spinner_sort).setSelection(sort)
        d.findViewById<Spinner>(R.id.spinner_grade).setSelection(grade)
        d.getButton(button).performClick()
        assertTrue(Host.idleUntil { !d.isShowing })
    }

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /**
     * Compares drawable constant states, which match when both drawables come from the same
     * resource.
     */
    private fun isBadge(a: Activity, drawable: Int) =
        a.findViewById<ImageView>(R.id.image_type).drawable?.constantState == ContextCompat.getDrawable(a, drawable)!!.constantState

    /** Opens LoginActivity as the menu's login button starts it. */
    private fun loginFromMenu(a: MainActivity): Activity {
        tab(a, R.id.navigation_menu)
        a.findViewById<View>(R.id.btn_login).performClick()
        // Robolectric only records the started intent, so it is built into a real LoginActivity to
        // be driven.
        return Robolectric.buildActivity(LoginActivity::class.java, shadowOf(a).nextStartedActivity).setup().get()
    }

    @Test
    fun rememberListJob() {
        val a = Host.launchMain().get()
        tab(a, R.id.navigation_remember)
        // While signed out, the remember tab shows the login prompt instead of a list.
        assertTrue(Host.idleUntil { a.findViewById<View>(R.id.need_login_layout).isShown })
        a.findViewById<View>(R.id.btn_login).performClick()
        val login = shadowOf(a).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, login.component!!.className)

        // The user signs in while LoginActivity is notionally open, and then the activity result
        // is delivered as a successful login.
        signIn("u1", "地", "一", "天")
        shadowOf(a).receiveResult(login, LoginActivity.RESULT_LOGIN_SUCCESS, null)
        val list = a.findViewById<RecyclerView>(R.id.list)
        // The title counts the rows: three remembered hanja, with no grade filter.
        assertTrue(Host.idleUntil { title(a) == "암기장 (3)" })
        assertFalse(a.findViewById<View>(R.id.need_login_layout).isShown)
        assertEquals(listOf("地", "一", "天"), Host.rowTexts(list, R.id.text_hanja))

        // 급수순, 7급
        choose(sortDialog(a), 1, 2)
        // With 7급 selected only 天 and 地 remain, and sort position 1 puts 天 first. The choice is
        // saved as sort "1" and grade "7".
        assertTrue(Host.idleUntil { title(a) == "암기장 (2) - 7급" })
        assertEquals(listOf("天", "地"), Host.rowTexts(list, R.id.text_hanja))
        assertEquals("1", prefs.getString("pref_memember_sort", null))
        assertEquals("7", prefs.getString("pref_memember_grade", null))

        // Tapping row 1 opens HanjaFragment at index 1, shown as "2 / 2" because the study screen
        // receives only the two filtered rows.
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertTrue(Host.idleUntil { (Host.screen(a) as? HanjaFragment)?.view?.findViewById<TextView>(R.id.text_index)?.text == "2 / 2" })
        assertEquals("remember", (Host.screen(a) as HanjaFragment).type)
        assertTrue(Host.screenTexts(a.window.decorView).containsAll(listOf("암기 한자", "地", "땅 지")))
    }

    @Test
    fun rememberChoiceIsKeptAndSortThreeShuffles() {
        val grade8 = listOf("土", "金", "木", "水", "火", "月", "日", "三", "二", "一")
        // Ten 8급 hanja plus 天 from another grade, so the grade filter visibly drops one row.
        signIn("u1", *grade8.toTypedArray(), "天")
        val a = Host.launchMain().get()
        tab(a, R.id.navigation_remember)
        assertTrue(Host.idleUntil { title(a) == "암기장 (11)" })

        // Sort position 3 shuffles the list, and grade position 1 is 8급.
        choose(sortDialog(a), 3, 1)
        assertTrue(Host.idleUntil { title(a) == "암기장 (10) - 8급" })
        val shuffled = Host.rowTexts(a.findViewById(R.id.list), R.id.text_hanja)
        assertEquals(grade8.sorted(), shuffled.sorted())
        // The set is the same but the order differs; ten items land in their original order with a
        // chance of 1 in 3,628,800.
        assertNotEquals(grade8, shuffled)

        // A new screen reads the saved choice; the dialog shows it, and cancel keeps it.
        tab(a, R.id.navigation_home)
        tab(a, R.id.navigation_remember)
        assertTrue(Host.idleUntil { title(a) == "암기장 (10) - 8급" })
        val d = sortDialog(a)
        assertEquals(3, d.findViewById<Spinner>(R.id.spinner_sort).selectedItemPosition)
        assertEquals(1, d.findViewById<Spinner>(R.id.spinner_grade).selectedItemPosition)
        // Cancelling after choosing other spinner values leaves the saved sort and grade
        // untouched.
        choose(d, 0, 0, DialogInterface.BUTTON_NEGATIVE)
        assertEquals("3", prefs.getString("pref_memember_sort", null))
        assertEquals("8", prefs.getString("pref_memember_grade", null))

        choose(sortDialog(a), 0, 0)
        assertTrue(Host.idleUntil { title(a) == "암기장 (11)" })
        assertEquals(grade8 + "天", Host.rowTexts(a.findViewById(R.id.list), R.id.text_hanja))
        // Grade position 0 means all grades and is saved as an empty string; sort 0 returns the
        // list to the order the hanja were remembered in.
        assertEquals("", prefs.getString("pref_memember_grade", null))
    }

    @Test
    fun menuJob() {
        val controller = Host.launchMain()
        val a = controller.get()
        tab(a, R.id.navigation_menu)
        // While signed out, the menu shows the login prompt, and only the login button is visible.
        assertEquals("로그인 해주세요.", text(a, R.id.text_name))
        assertTrue(a.findViewById<View>(R.id.btn_login).isShown)
        assertFalse(a.findViewById<View>(R.id.btn_logout).isShown)

        a.findViewById<View>(R.id.btn_schedule).performClick()
        // The schedule button starts WebViewActivity; building it from the recorded intent lets
        // the test check its title and the URL it loads.
        val web = Robolectric.buildActivity(WebViewActivity::class.java, shadowOf(a).nextStartedActivity).setup().get()
        assertEquals("한자시험 일정", web.supportActionBar!!.title)
        assertEquals("https://app.example/hanja/schedule", shadowOf(web.findViewById<WebView>(R.id.web_view)).lastLoadedUrl)

        // Settings and daily hanja each open their own destination, and Back returns to the menu.
        for ((button, screen) in listOf(R.id.btn_settings to R.id.navigation_settings, R.id.btn_daily_hanja to R.id.navigation_daily)) {
            a.findViewById<View>(button).performClick()
            assertTrue(Host.idleUntil { Host.screen(a)?.view != null })
            assertEquals(screen, Host.screen(a)!!.findNavController().currentDestination!!.id)
            a.onBackPressed()
            assertTrue(Host.idleUntil { Host.screen(a) is MenuFragment && Host.screen(a)!!.view != null })
        }

        signIn("u2")
        // user/login stores the user's name and provider type on the server, and the menu reads
        // them back to show the name and badge.
        Host.api("user/login", JSONObject().put("id_token", StubTokens.idToken("u2")).put("type", "naver").put("name", "홍길동"))
        // The menu picks up the new sign-in only after a pause and resume.
        controller.pause().resume()
        assertTrue(Host.idleUntil { text(a, R.id.text_name) == "홍길동" })
        assertTrue(isBadge(a, R.drawable.ic_naver_logo))
        assertFalse(a.findViewById<View>(R.id.btn_login).isShown)

        a.findViewById<View>(R.id.btn_logout).performClick()
        val cancel = ShadowDialog.getLatestDialog() as AlertDialog
        // The negative button on the logout confirmation keeps the user signed in.
        cancel.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertTrue(Host.idleUntil { !cancel.isShowing })
        assertEquals("u2", FirebaseAuth.getInstance().currentUser?.uid)
        a.findViewById<View>(R.id.btn_logout).performClick()
        val confirm = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("로그아웃 하시겠습니까?", shadowOf(confirm).message)
        // Confirming signs the user out, and the menu goes back to its signed-out state without
        // the provider badge.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(Host.idleUntil { FirebaseAuth.getInstance().currentUser == null })
        assertEquals("로그인 해주세요.", text(a, R.id.text_name))
        assertTrue(a.findViewById<View>(R.id.btn_login).isShown)
        assertFalse(a.findViewById<View>(R.id.image_type).isShown)
    }

    @Test
    fun loginJob() {
        val controller = Host.launchMain()
        val a = controller.get()
        val login = loginFromMenu(a)
        // Google sign-in leaves the app through an intent, which the test answers with an account
        // result.
        login.findViewById<View>(R.id.btn_login_google).performClick()
        Host.idleUntil { true }
        val signIn = shadowOf(login).nextStartedActivity
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", signIn.action)
        shadowOf(login).receiveResult(signIn, Activity.RESULT_OK, GoogleSignInAccount("g-1", "Gil Dong", "google-id-token").toIntent())

        // A successful login finishes LoginActivity with RESULT_LOGIN_SUCCESS and a toast, and the
        // Firebase user takes the Google account's id.
        assertTrue(Host.idleUntil { login.isFinishing })
        assertEquals(LoginActivity.RESULT_LOGIN_SUCCESS, shadowOf(login).resultCode)
        assertEquals("로그인 되었습니다.", ShadowToast.getTextOfLatestToast())
        assertEquals("g-1", FirebaseAuth.getInstance().currentUser?.uid)

        // After a resume the menu shows the account name and the Google badge.
        controller.pause().resume()
        assertTrue(Host.idleUntil { text(a, R.id.text_name) == "Gil Dong" })
        assertTrue(isBadge(a, R.drawable.ic_google_logo))
        assertTrue(a.findViewById<View>(R.id.btn_logout).isShown)
    }

    @Test
    fun loginProvidersAndFailedAnswer() {
        val a = Host.launchMain().get()
        // A cancelled Google sign-in hands back no account: the screen stays open, nobody is signed in.
        var login = loginFromMenu(a)
        login.findViewById<View>(R.id.btn_login_google).performClick()
        Host.idleUntil { true }
        shadowOf(login).receiveResult(shadowOf(login).nextStartedActivity, Activity.RESULT_CANCELED, Intent())
        // Gives the screen a bounded wait to finish; the assertion below then checks that it did
        // not.
        Host.idleUntil(500) { login.isFinishing }
        assertFalse(login.isFinishing)
        assertNull(FirebaseAuth.getInstance().currentUser)

        // Apple signs in through Firebase; Kakao (account login, no KakaoTalk) and Naver through user/createToken.
        for ((button, user) in listOf(
            R.id.btn_login_apple to listOf("apple-user", "apple", "apple-user@example.com"),
            R.id.btn_login_kakao to listOf("1234567890@kakao", "kakao", "Kakao User"),
            R.id.btn_login_naver to listOf("naver-user@naver", "naver", "Naver User")
        )) {
            // The user is signed out in each round, so every provider starts with no one signed
            // in.
            FirebaseAuth.getInstance().signOut()
            login = loginFromMenu(a)
            login.findViewById<View>(button).performClick()
            assertTrue(Host.idleUntil { login.isFinishing })
            assertEquals(LoginActivity.RESULT_LOGIN_SUCCESS, shadowOf(login).resultCode)
            // Checking the uid, then the type and name, confirms that each provider's account
            // reached both Firebase and the server's user record.
            assertEquals(user[0], FirebaseAuth.getInstance().currentUser?.uid)
            val info = Host.api("user/userInfo", JSONObject().put("id_token", StubTokens.idToken(user[0]))).getJSONObject("result")
            assertEquals(user.drop(1), listOf(info.getString("type"), info.getString("name")))
        }

        // With the server down user/createToken gets no answer: the spinner closes and the screen stays.
        server.stop()
        FirebaseAuth.getInstance().signOut()
        login = loginFromMenu(a)
        login.findViewById<View>(R.id.btn_login_naver).performClick()
        // The latest dialog is the loading spinner. It must close even though no answer arrives,
        // and the login screen must stay open.
        assertTrue(Host.idleUntil { !ShadowDialog.getLatestDialog().isShowing })
        assertFalse(login.isFinishing)
    }

    @Test
    fun settingsThemeJob() {
        val controller = Host.launchMain()
        tab(controller.get(), R.id.navigation_menu)
        controller.get().findViewById<View>(R.id.btn_settings).performClick()
        // Waits until the settings screen's theme radio buttons exist.
        assertTrue(Host.idleUntil { controller.get().findViewById<View>(R.id.radio_theme_dark) != null })
        val before = controller.get()
        before.findViewById<View>(R.id.radio_theme_dark).performClick()
        // The chosen mode is stored as the AppCompatDelegate constant itself.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, prefs.getInt("pref_theme", -1))
        // The running app turns dark at once: AppCompat rebuilds the activity.
        assertTrue(Host.idleUntil { controller.get() !== before && controller.get().findViewById<View>(R.id.radio_theme_dark) != null })
        // The rebuilt activity's configuration carries the night flag, read through
        // UI_MODE_NIGHT_MASK.
        assertEquals(Configuration.UI_MODE_NIGHT_YES, controller.get().resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK)
        // The activity is destroyed so that the next launch is a fresh start.
        controller.pause().stop().destroy()

        // The next start begins with the system setting until MainActivity applies the saved one.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        val a = Host.launchMain().get()
        // The launch applied pref_theme, so the default night mode is MODE_NIGHT_YES again.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        assertEquals(Configuration.UI_MODE_NIGHT_YES, a.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK)
        tab(a, R.id.navigation_menu)
        a.findViewById<View>(R.id.btn_settings).performClick()
        // The settings screen reflects the saved theme by checking the dark radio button.
        assertTrue(Host.idleUntil { a.findViewById<RadioButton>(R.id.radio_theme_dark)?.isChecked == true })
    }
}
