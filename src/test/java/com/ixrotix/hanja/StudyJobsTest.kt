/*
 * Covers the study flows against the stub server: the home grade list and its option dialog, the
 * paged study screen with its drawing pad and view options, remembering, the bookmark prompt on
 * leaving, the bookmark list, and search. The helpers wait for the list or screen to be ready
 * (rows, study, page), run one UI gesture (openGrade, press, swipeLeft, touch), or query the stub
 * API directly to check the server's side (remember, bookmarks). HanjaFragment and
 * BookmarkFragment keep a static fragment field, and tearDown resets it after every test. Touch
 * events share the base time t0, and drawn reads what the legacy graphics mode records on a
 * Canvas.
 */
package com.ixrotix.hanja

import android.content.DialogInterface
import android.graphics.Canvas
import android.graphics.Color
import android.os.SystemClock
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.core.os.bundleOf
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.StubTokens
import com.ixrotix.base.util.PCommonUtil
import com.ixrotix.base.util.PPreferences
import com.ixrotix.hanja.host.Host
import com.ixrotix.hanja.host.screen
import com.ixrotix.hanja.host.api
import com.ixrotix.hanja.ui.bookmark.BookmarkFragment
import com.ixrotix.hanja.ui.hanja.DrawView
import com.ixrotix.hanja.ui.hanja.HanjaFragment
import com.ixrotix.hanja.ui.home.HomeFragment
import com.ixrotix.hanja.ui.search.SearchFragment
import com.ixrotix.hanja.view.MainActivity
import kr.peldezo.base.android.rest.APIRequest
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Jobs 2-6: home, study screen, bookmark prompt, bookmarks, search. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
class StudyJobsTest : JobTest() {
    /**
     * Grade 8 in the order the server serves it; only options that keep the order are compared
     * against it element by element.
     */
    private val grade8 = listOf("一", "二", "三", "日", "月", "火", "水", "木", "金", "土")
    /**
     * Down time shared by every synthetic MotionEvent in a test, taken when the test instance is
     * created.
     */
    private val t0 = SystemClock.uptimeMillis()

    @After
    fun tearDown() {
        // Both screens are held in static fields, which would otherwise keep one test's fragment
        // into the next.
        HanjaFragment.fragment = null
        BookmarkFragment.fragment = null
    }

    private fun signIn() {
        FirebaseAuth.getInstance().signInWithCustomToken(StubTokens.customToken("u1"))
        Host.idleUntil { true }
    }

    /**
     * Marks each hanja as remembered for stub user u1 through the API, bypassing the UI.
     */
    private fun remember(vararg hanja: String) = hanja.forEach {
        Host.api("remember/check", JSONObject().put("id_token", StubTokens.idToken("u1")).put("hanja", it).put("is_checked", true))
    }

    /**
     * Bookmarks are keyed by the device UUID with its dashes removed; bookmarks and the direct
     * regist calls use this same key.
     */
    private fun uuid(a: MainActivity) = PCommonUtil.getDeviceUUID(a).replace("-", "")

    /**
     * Returns each bookmark as its hanja followed by its index, for example "三2" for 三 at index 2.
     */
    private fun bookmarks(a: MainActivity) = Host.api("bookmark/list", JSONObject().put("uuid", uuid(a))).getJSONObject("result").getJSONArray("list")
        .let { l -> (0 until l.length()).map { l.getJSONObject(it).getString("hanja") + l.getJSONObject(it).getInt("index") } }

    private fun rows(a: MainActivity, n: Int): RecyclerView {
        // Also waits for at least one laid-out child, because getChildAt returns only views that
        // are attached, not adapter items.
        assertTrue(Host.idleUntil { a.findViewById<RecyclerView>(R.id.list)?.let { it.adapter?.itemCount == n && it.childCount > 0 } == true })
        return a.findViewById(R.id.list)
    }

    private fun study(a: MainActivity): HanjaFragment {
        // The page index LiveData gets a value only after the list has loaded, so this waits for
        // the data and not just the view.
        assertTrue(Host.idleUntil { (Host.screen(a) as? HanjaFragment)?.let { it.view != null && it.hanjaViewModel.index.value != null } == true })
        return Host.screen(a) as HanjaFragment
    }

    private fun hanjaList(f: HanjaFragment) = f.hanjaViewModel.hanjaData.value!!.let { l -> (0 until l.length()).map { l.getJSONObject(it).getString("hanja") } }

    /** The view of the study screen's current page (the only resumed one). */
    private fun page(f: HanjaFragment): View {
        // The wait's result is ignored; single fails the test if the number of resumed pages is
        // not exactly one.
        Host.idleUntil { f.childFragmentManager.fragments.any { it.isResumed } }
        return f.childFragmentManager.fragments.single { it.isResumed }.requireView()
    }

    private fun openGrade(a: MainActivity, row: Int, option: Int, options: Int = 2): HanjaFragment {
        // The home list always holds five grade rows.
        rows(a, 5).getChildAt(row).performClick()
        val d = ShadowAlertDialog.getLatestAlertDialog()
        // Signed out or with a grade fully remembered the dialog offers 2 choices; with some of
        // the grade remembered it offers 4.
        assertEquals(options, d.listView.count)
        // Choosing by position: in gradeOptionsFollowRememberedCountAndOnlyInOrderAsksToBookmark,
        // positions 2 and 3 study only the remembered hanja, and odd positions shuffle.
        d.listView.performItemClick(null, option, option.toLong())
        return study(a)
    }

    private fun back(a: MainActivity) {
        a.onBackPressed()
        Host.idleUntil { true }
    }

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun press(which: Int) {
        dialog().getButton(which).performClick()
        Host.idleUntil { true }
    }

    /**
     * Event time is t0 plus dt, so a sequence of calls with rising dt reads as one gesture;
     * metaState is 0.
     */
    private fun touch(v: View, action: Int, x: Float, y: Float, dt: Long = 0) = v.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + dt, action, x, y, 0))

    private fun swipeLeft(list: RecyclerView, row: Int) {
        // Touches along the vertical middle of the row.
        val y = list.getChildAt(row).let { it.top + it.height / 2f }
        val w = list.width.toFloat()
        touch(list, MotionEvent.ACTION_DOWN, w - 10, y)
        // Ten moves of a tenth of the width each, 20 ms apart. For a width of 1000 the x values
        // run 990, 890, … down to -10.
        for (k in 1..10) touch(list, MotionEvent.ACTION_MOVE, w - 10 - k * w / 10, y, k * 20L)
        touch(list, MotionEvent.ACTION_UP, 0f, y, 240)
    }

    /** Whether the pad's last drawn path has points (legacy graphics records what is drawn). */
    private fun drawn(dv: DrawView): Boolean {
        val c = Canvas()
        dv.draw(c)
        // Only the most recent recorded path is checked, so a clear followed by a redraw shows as
        // an empty path.
        return shadowOf(c).let { !it.getDrawnPath(it.pathPaintHistoryCount - 1).isEmpty }
    }

    /**
     * Returns the text covered by each red ForegroundColorSpan, which is how search matches are
     * highlighted.
     */
    private fun red(tv: TextView) = (tv.text as Spanned).let { s ->
        s.getSpans(0, s.length, ForegroundColorSpan::class.java).filter { it.foregroundColor == Color.RED }.map { s.substring(s.getSpanStart(it), s.getSpanEnd(it)) }
    }

    private fun openSearch(a: MainActivity): SearchView {
        // The home list is waited for before the search tab is clicked.
        rows(a, 5)
        a.findViewById<View>(R.id.navigation_search).performClick()
        Host.idleUntil { a.findViewById<View>(R.id.search_view) != null }
        return a.findViewById(R.id.search_view)
    }

    @Test
    fun homeListOpensStudyScreenOfGrade() {
        val a = Host.launchMain().get()
        val list = rows(a, 5)
        // Signed out, every grade counts 0 remembered.
        assertEquals(listOf("8급", "0 / 10"), Host.screenTexts(list.getChildAt(0)))
        assertEquals(listOf("7급", "0 / 8"), Host.screenTexts(list.getChildAt(1)))
        // Row 1 is 7급; option 1 out of two opens it shuffled.
        val f = openGrade(a, 1, 1)
        assertEquals("7급", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        val args = f.requireArguments()
        assertEquals(listOf("7", false, true), listOf(args.getString("grade"), args.getBoolean("is_remembered"), args.getBoolean("is_shuffle")))
        // The order is shuffled, so only the contents are compared.
        assertEquals(listOf("天", "地", "上", "下", "春", "夏", "秋", "冬").sorted(), hanjaList(f).sorted())
        assertEquals(listOf("7급", "1 / 8"), listOf(f.binding.toolbar.title, f.binding.textIndex.text))
    }

    @Test
    fun gradeOptionsFollowRememberedCountAndOnlyInOrderAsksToBookmark() {
        signIn()
        // Remembers 2 of the 10 hanja of grade 8 and all 8 of grade 7.
        remember("一", "三", "天", "地", "上", "下", "春", "夏", "秋", "冬")
        val a = Host.launchMain().get()
        val list = rows(a, 5)
        assertEquals(listOf("8급", "2 / 10", "7급", "8 / 8"), Host.screenTexts(list.getChildAt(0)) + Host.screenTexts(list.getChildAt(1)))
        // The progress bar holds the remembered count out of the grade size.
        assertEquals(listOf(2, 10), list.getChildAt(0).findViewById<ProgressBar>(R.id.progress_bar).let { listOf(it.progress, it.max) })
        for (row in 1..2) {
            list.getChildAt(row).performClick()
            // Grade 7 is fully remembered and the third row has none remembered, so both offer
            // only the two plain choices.
            assertEquals(2, ShadowAlertDialog.getLatestAlertDialog().listView.count)
            ShadowAlertDialog.getLatestAlertDialog().dismiss()
        }
        for (option in 0..3) {
            val f = openGrade(a, 0, option, 4)
            // Options 0 to 3 map to: all in order, all shuffled, remembered in order, remembered
            // shuffled.
            assertEquals(listOf(option >= 2, option % 2 == 1), listOf("is_remembered", "is_shuffle").map { f.requireArguments().getBoolean(it) })
            val expected = if (option >= 2) listOf("一", "三") else grade8
            assertEquals(expected.sorted(), hanjaList(f).sorted())
            if (option % 2 == 0) assertEquals(expected, hanjaList(f))
            if (option == 1) assertNotEquals(grade8, hanjaList(f))
            // Moves off the first page, which is what lets the bookmark prompt appear on leaving.
            f.binding.btnNext.performClick()
            val shown = ShadowDialog.getShownDialogs().size
            back(a)
            // Only option 0, every hanja in order, shows the bookmark prompt when going back.
            assertEquals(if (option == 0) shown + 1 else shown, ShadowDialog.getShownDialogs().size)
            if (option == 0) press(DialogInterface.BUTTON_NEGATIVE)
            assertTrue(Host.idleUntil { Host.screen(a) is HomeFragment })
        }
        // The prompt was always declined, so no bookmark was saved.
        assertEquals(emptyList<String>(), bookmarks(a))
    }

    @Test
    fun studyScreenPagesDrawsHidesRemembersAndOpensDictionary() {
        signIn()
        val a = Host.launchMain().get()
        val f = openGrade(a, 0, 0)
        val b = f.binding
        assertEquals(listOf("8급", "1 / 10"), listOf(b.toolbar.title, b.textIndex.text))
        b.btnPrev.performClick()
        // Pressing previous on the first page shows the "first page" toast and stays.
        assertEquals("처음 입니다.", ShadowToast.getTextOfLatestToast())
        b.btnRemember.performClick()
        // The remember click is saved to the view model's item 0 once the server answers.
        assertTrue(Host.idleUntil { f.hanjaViewModel.getHanjaItem(0)!!.getBoolean("is_checked") })
        repeat(9) { b.btnNext.performClick() }
        // Nine clicks reach page 10 of 10; the tenth shows the "last page" toast.
        b.btnNext.performClick()
        assertEquals("마지막 입니다.", ShadowToast.getTextOfLatestToast())
        val p = page(f)
        assertEquals(listOf("土", "흙 토", "부수 : 土 / 총획 : 3획", "네이버 한자사전", "10 / 10"), Host.screenTexts(p) + b.textIndex.text)
        // The remember toggle follows the current page: 土 was not remembered.
        assertFalse(b.btnRemember.isChecked)

        touch(b.drawView, MotionEvent.ACTION_DOWN, 10f, 10f)
        touch(b.drawView, MotionEvent.ACTION_MOVE, 60f, 80f, 10)
        touch(b.drawView, MotionEvent.ACTION_UP, 90f, 90f, 20)
        // A down, move and up sequence on the pad leaves a non-empty path.
        assertTrue(drawn(b.drawView))
        b.btnDrawClear.performClick()
        assertFalse(drawn(b.drawView))
        b.btnShowRect.performClick()
        // Each click on the rect button toggles the guide layout between visible and invisible.
        assertEquals(View.INVISIBLE, b.hanjaRectLayout.visibility)
        b.btnShowRect.performClick()
        assertEquals(View.VISIBLE, b.hanjaRectLayout.visibility)

        b.toolbar.findViewById<View>(R.id.action_view_options).performClick()
        dialog().listView.performItemClick(null, 1, 1)
        val hanja = p.findViewById<View>(R.id.text_hanja)
        // View option 1 is saved in preferences, hides the hanja itself and shows the show button.
        assertEquals(listOf(1, View.INVISIBLE, View.VISIBLE), listOf(PPreferences.getInt(a, "pref_hanja_view_option", 0), hanja.visibility, b.btnShow.visibility))
        touch(b.btnShow, MotionEvent.ACTION_DOWN, 5f, 5f)
        // The hanja is visible only while the show button is held down.
        assertEquals(View.VISIBLE, hanja.visibility)
        touch(b.btnShow, MotionEvent.ACTION_UP, 5f, 5f, 100)
        assertEquals(View.INVISIBLE, hanja.visibility)

        p.findViewById<View>(R.id.btn_naver_dic).performClick()
        // Builds the activity that the dictionary button started from the intent it sent.
        val web = Robolectric.buildActivity(WebViewActivity::class.java, shadowOf(a).nextStartedActivity).setup().get()
        assertEquals("네이버 한자사전", web.supportActionBar!!.title)
        // The loaded address carries the current page's hanja as its query.
        assertEquals("https://hanja.dict.naver.com/search?query=土", shadowOf(web.findViewById<WebView>(R.id.web_view)).lastLoadedUrl)

        back(a)
        // Declines the bookmark prompt, then checks that home now counts the one remembered hanja.
        press(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(Host.idleUntil { a.findViewById<RecyclerView>(R.id.list)?.getChildAt(0)?.let { Host.screenTexts(it) } == listOf("8급", "1 / 10") })
    }

    @Test
    fun rememberNeedsLoginAndRevertsWhenSaveFails() {
        val a = Host.launchMain().get()
        val f = openGrade(a, 0, 0)
        f.binding.btnRemember.performClick()
        // Signed out, the toggle is set back to unchecked and a login prompt appears.
        assertFalse(f.binding.btnRemember.isChecked)
        assertEquals("암기 기능은 로그인이 필요합니다.\n", dialog().findViewById<TextView>(android.R.id.message)!!.text)
        press(DialogInterface.BUTTON_POSITIVE)
        // The prompt's positive button starts LoginActivity.
        assertEquals(LoginActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)

        signIn()
        server.stop()
        f.binding.btnRemember.performClick()
        // With the server stopped, the save fails: a failure toast appears and the toggle is set
        // back.
        assertTrue(Host.idleUntil { ShadowToast.getTextOfLatestToast() == "저장을 실패하였습니다." })
        assertFalse(f.binding.btnRemember.isChecked)
    }

    @Test
    fun viewOptionHidesReadingOnEveryPageUntilShowAll() {
        val a = Host.launchMain().get()
        val f = openGrade(a, 0, 0)
        // Visibility of the current page's hanja and huneum views, followed by the show button.
        fun visible() = listOf(R.id.text_hanja, R.id.text_huneum).map { page(f).findViewById<View>(it).visibility } + f.binding.btnShow.visibility
        for (option in listOf(2, 0)) {
            f.binding.toolbar.findViewById<View>(R.id.action_view_options).performClick()
            dialog().listView.performItemClick(null, option, option.toLong())
            // Option 2 hides only the huneum; option 0 shows everything and removes the show
            // button from layout.
            val shown = if (option == 2) listOf(View.VISIBLE, View.INVISIBLE, View.VISIBLE) else listOf(View.VISIBLE, View.VISIBLE, View.GONE)
            assertEquals(shown, visible())
            // The chosen option carries over to each page reached with next.
            repeat(2) {
                f.binding.btnNext.performClick()
                assertEquals(shown, visible())
            }
        }
    }

    @Test
    fun studyScreenWithoutAListKeepsRunning() {
        val a = Host.launchMain().get()
        rows(a, 5)
        val nav = a.findNavController(R.id.nav_host_fragment)
        // A reply without "result" (a grade the server does not serve): the failure toast, and next stays.
        nav.navigate(R.id.navigation_hanja, bundleOf("type" to "home", "grade" to "0", "grade_name" to "0급"))
        // Grade "0" gets a reply without "result", so the screen shows the fetch failure toast.
        assertTrue(Host.idleUntil { ShadowToast.getTextOfLatestToast() == "한자 정보를 가져오는데 실패하였습니다." })
        (Host.screen(a) as HanjaFragment).binding.btnNext.performClick()
        // With no list loaded, next has nothing to move to and shows the "last page" toast.
        assertEquals("마지막 입니다.", ShadowToast.getTextOfLatestToast())
        // No reply at all (server down): the view options still save the choice.
        server.stop()
        // The server is down before this second visit, so the grade 8 screen gets no reply at all.
        back(a)
        nav.navigate(R.id.navigation_hanja, bundleOf("type" to "home", "grade" to "8", "grade_name" to "8급"))
        // Waits for the toolbar menu, since the list itself never loads.
        assertTrue(Host.idleUntil { (Host.screen(a) as? HanjaFragment)?.view?.findViewById<View>(R.id.action_view_options) != null })
        (Host.screen(a) as HanjaFragment).binding.toolbar.findViewById<View>(R.id.action_view_options).performClick()
        dialog().listView.performItemClick(null, 1, 1)
        assertEquals(1, PPreferences.getInt(a, "pref_hanja_view_option", 0))
    }

    @Test
    fun backAsksToBookmarkAndAddRegistersIt() {
        val a = Host.launchMain().get()
        val f = openGrade(a, 0, 0)
        // Two clicks of next reach index 2, which holds 三.
        repeat(2) { f.binding.btnNext.performClick() }
        back(a)
        // The prompt names the current page's hanja and its reading.
        assertEquals("책갈피에 추가하시겠습니까?\n\n三\n석 삼", Host.screenTexts(dialog().window!!.decorView).first())
        press(DialogInterface.BUTTON_POSITIVE)
        assertTrue(Host.idleUntil { ShadowToast.getTextOfLatestToast() == "책갈피에 추가되었습니다." })
        assertTrue(Host.screen(a) is HomeFragment)
        // The stored index is the zero-based page, 2 for 三.
        assertEquals(listOf("三2"), bookmarks(a))
    }

    @Test
    fun bookmarkPromptOnlyWhenMovedOffStartOrOffTheBookmark() {
        val a = Host.launchMain().get()
        openGrade(a, 0, 0)
        val shown = ShadowDialog.getShownDialogs().size
        back(a)
        assertTrue(Host.idleUntil { Host.screen(a) is HomeFragment })
        // Going back from the first page, without moving, adds no dialog.
        assertEquals(shown, ShadowDialog.getShownDialogs().size)

        Host.api("bookmark/regist", JSONObject().put("uuid", uuid(a)).put("hanja", "三").put("index", 2))
        rows(a, 5)
        a.findViewById<View>(R.id.btn_bookmark).performClick()
        Host.idleUntil { Host.screen(a) is BookmarkFragment }
        // Opening the bookmark starts the study screen at its index, 2.
        rows(a, 1).getChildAt(0).findViewById<View>(R.id.layout_foreground).performClick()
        study(a).binding.btnNext.performClick()
        back(a)
        // One step past the bookmark, to 日, is enough for the prompt to return.
        assertEquals("책갈피에 추가하시겠습니까?\n\n日\n날 일", Host.screenTexts(dialog().window!!.decorView).first())
    }

    @Test
    fun failedBookmarkIsKeptAndSentWhenBookmarksOpen() {
        val a = Host.launchMain().get()
        val f = openGrade(a, 0, 0)
        // Moves to index 1, which holds 二.
        f.binding.btnNext.performClick()
        server.stop()
        back(a)
        // Accepting the prompt with the server down fails, and the bookmark is kept in preferences
        // as JSON.
        press(DialogInterface.BUTTON_POSITIVE)
        assertTrue(Host.idleUntil { PPreferences.getString(a, "pref_hanja_bookmark") != null })
        assertEquals("""{"index":1,"hanja":"二"}""", PPreferences.getString(a, "pref_hanja_bookmark"))

        // The new server is assigned to the field, so JobTest's @After stops this one.
        server = Host.startServer()
        Host.idleUntil { Host.screen(a) is HomeFragment }
        a.findViewById<View>(R.id.btn_bookmark).performClick()
        Host.idleUntil { Host.screen(a) is BookmarkFragment }
        assertEquals(listOf("二", "두 이", "8급"), Host.screenTexts(rows(a, 1).getChildAt(0)).drop(1).take(3))
        // Opening the bookmark list sends the kept bookmark and clears it once it is registered.
        assertNull(PPreferences.getString(a, "pref_hanja_bookmark"))
        assertEquals(listOf("二1"), bookmarks(a))

        // Leaving the bookmarks before the registration answers: the answer still clears the kept bookmark.
        back(a)
        // Pre-sets a kept bookmark for the next visit to the bookmark screen.
        PPreferences.putString(a, "pref_hanja_bookmark", """{"index":3,"hanja":"日"}""")
        a.findViewById<View>(R.id.btn_bookmark).performClick()
        // Runs the navigation at once without idling the looper, so the registration request is
        // still unanswered when back is pressed.
        Host.screen(a)!!.parentFragmentManager.executePendingTransactions()
        assertTrue(Host.screen(a) is BookmarkFragment)
        a.onBackPressed()
        // The answer arrives after the screen has been left and still clears the kept bookmark.
        assertTrue(Host.idleUntil { PPreferences.getString(a, "pref_hanja_bookmark") == null })
        // The later registration, 日, is listed first.
        assertEquals(listOf("日3", "二1"), bookmarks(a))
    }

    @Test
    fun bookmarksListOpensAtIndexAndSwipeDeletes() {
        val a = Host.launchMain().get()
        Host.api("bookmark/regist", JSONObject().put("uuid", uuid(a)).put("hanja", "三").put("index", 2))
        Host.api("bookmark/regist", JSONObject().put("uuid", uuid(a)).put("hanja", "地").put("index", 1))
        rows(a, 5)
        a.findViewById<View>(R.id.btn_bookmark).performClick()
        Host.idleUntil { Host.screen(a) is BookmarkFragment }
        var list = rows(a, 2)
        val texts = (0..1).map { Host.screenTexts(list.getChildAt(it)) }
        // 地 was registered after 三 and is listed first; each row shows hanja, reading and grade.
        assertEquals(listOf(listOf("地", "땅 지", "7급"), listOf("三", "석 삼", "8급")), texts.map { it.drop(1).take(3) })
        assertTrue(texts.all { it.last().matches(Regex("등록일자 : \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d")) })

        // Clicks the foreground layout of the row, the part that swiping moves.
        list.getChildAt(1).findViewById<View>(R.id.layout_foreground).performClick()
        val f = study(a)
        // 三's bookmark index 2 opens as page 3 of 10 in grade 8.
        assertEquals(listOf("8급", "3 / 10", "三"), listOf(f.binding.toolbar.title, f.binding.textIndex.text, Host.screenTexts(page(f)).first()))
        val shown = ShadowDialog.getShownDialogs().size
        back(a)
        assertTrue(Host.idleUntil { Host.screen(a) is BookmarkFragment })
        // Back without moving off the bookmark shows no prompt and returns to the bookmark list.
        assertEquals(shown, ShadowDialog.getShownDialogs().size)

        list = rows(a, 2)
        // Swiping the first row, 地, deletes it on the server.
        swipeLeft(list, 0)
        assertTrue(Host.idleUntil { ShadowToast.getTextOfLatestToast() == "삭제 되었습니다." })
        assertEquals(listOf("三2"), bookmarks(a))
        swipeLeft(rows(a, 1), 0)
        assertTrue(Host.idleUntil { a.findViewById<View>(R.id.text_empty).visibility == View.VISIBLE })
        // After the last delete the empty text replaces the list.
        assertEquals(View.GONE, list.visibility)
        assertEquals(emptyList<String>(), bookmarks(a))
    }

    @Test
    fun searchListsHighlightedMatchesAndOpensTheRow() {
        val a = Host.launchMain().get()
        openSearch(a).setQuery("일", false)
        val list = rows(a, 2)
        // The toolbar title carries the number of matches.
        assertEquals("한자 찾기 (2)", a.findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar_layout).title)
        assertEquals(listOf("日", "날 일"), Host.screenTexts(list.getChildAt(1)).take(2))
        // Only the matching syllable within the reading is highlighted.
        assertEquals(listOf("일"), red(list.getChildAt(1).findViewById(R.id.text_huneum)))
        list.getChildAt(1).performClick()
        val f = study(a)
        // The study screen opens on the clicked result, page 2 of the two results, under the
        // search title.
        assertEquals(listOf("검색된 한자", "2 / 2", "日"), listOf(f.binding.toolbar.title, f.binding.textIndex.text, Host.screenTexts(page(f)).first()))
    }

    @Test
    fun searchMatchesAcrossSpacesAndClearsOnEmptyUnderscoreSlash() {
        val a = Host.launchMain().get()
        val sv = openSearch(a)
        // The query has no space, yet it matches the reading with a space, and the whole reading,
        // space included, is highlighted.
        sv.setQuery("하늘천", false)
        val list = rows(a, 1)
        assertEquals(listOf("하늘 천"), red(list.getChildAt(0).findViewById(R.id.text_huneum)))
        val title = a.findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar_layout)
        // Each of these queries, typed after a "일" search with results, empties the list and sets
        // the count to 0.
        for (q in listOf("_", "/", "")) {
            sv.setQuery("일", false)
            rows(a, 2)
            sv.setQuery(q, false)
            assertEquals(listOf(0, "한자 찾기 (0)"), listOf(list.adapter!!.itemCount, title.title))
        }
        // A reply to the earlier "일" that comes late changes neither the cleared list nor a newer one.
        var late: APIRequest.ResponseData? = null
        // Sends the same search for "일" directly to get a reply the view model did not ask for.
        APIRequest().requestPost("https://api.example/hanja/api/v1/hanja/search", JSONObject().put("org", "1").put("keyword", "일"), null) { late = it }
        assertTrue(Host.idleUntil { late != null })
        val viewModel = (Host.screen(a) as SearchFragment).viewModel
        // Delivered after the list was cleared, the old reply leaves it empty.
        viewModel.onCallback(late!!)
        assertEquals(0, list.adapter!!.itemCount)
        sv.setQuery("하늘천", false)
        rows(a, 1)
        // Delivered after the newer "하늘천" search, the old reply leaves that one result and the
        // title unchanged.
        viewModel.onCallback(late!!)
        assertEquals(listOf(1, "한자 찾기 (1)"), listOf(list.adapter!!.itemCount, title.title))
    }
}
