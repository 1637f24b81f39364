/*
 * Checks, under Robolectric, the shared helpers and base view classes against real Android
 * objects: hex and Base64 conversion, JSONArray conversions, JSON output that skips @Exclude
 * fields, the activity's dialog, snackbar and click wiring, fragment replacement, adapter lookups
 * and the pager's swipe switch. The nested activity and fragment build their views in code and
 * record every click in order, so tests compare that list with the views they clicked.
 */
package kr.peldezo.base.android

import android.app.Activity
import android.os.Bundle
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.viewbinding.ViewBinding
import com.google.android.material.R as MaterialR
import com.ixrotix.base.view.PBaseActivity
import com.ixrotix.base.view.PBaseAdapter
import com.ixrotix.base.view.PBaseFragment
import com.ixrotix.base.view.PViewPager
import com.ixrotix.hanja.R
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ExtensionsTest {
    /**
     * toJsonSkipsExcludedFields expects only grade in the output, so the annotation on secret must
     * drop that field.
     */
    class Data(val grade: String, @Exclude val secret: String)

    class ClickActivity : PBaseActivity() {
        val clicked = mutableListOf<View>()
        lateinit var text: TextView
        lateinit var button: Button
        lateinit var group: LinearLayout

        override fun onCreate(savedInstanceState: Bundle?) {
            // The theme is set before super.onCreate so every view created afterwards, the
            // snackbar included, is built with it.
            setTheme(R.style.Theme_Hanja)
            super.onCreate(savedInstanceState)
            // The group and text get generated ids and the button none; the group's id is what
            // setViewOnClickListener(id) is given later.
            group = LinearLayout(this).apply { id = View.generateViewId() }
            text = TextView(this).apply { id = View.generateViewId() }
            button = Button(this)
            group.addView(text)
            group.addView(button)
            setContentView(group)
        }

        /**
         * Records each clicked view in click order; tests compare the whole list, not just its
         * size.
         */
        override fun onClick(v: View) {
            clicked.add(v)
        }
    }

    /**
     * Minimal binding wrapping a view built in code, as the fragment inflates no layout.
     */
    class RootBinding(private val view: View) : ViewBinding {
        override fun getRoot() = view
    }

    class ClickFragment : PBaseFragment<RootBinding>() {
        val clicked = mutableListOf<View>()

        override fun onCreateView(inflater: android.view.LayoutInflater, container: android.view.ViewGroup?, savedInstanceState: Bundle?): View {
            // Child 0 is a TextView and child 1 a Button; the fragment click test depends on this
            // order.
            binding = RootBinding(LinearLayout(requireContext()).apply { addView(TextView(context)); addView(Button(context)) })
            return binding.root
        }

        override fun onClick(v: View) {
            clicked.add(v)
        }
    }

    class ListAdapter(context: android.content.Context, list: Any) : PBaseAdapter(context, list) {
        override fun getView(position: Int, convertView: View?, parent: android.view.ViewGroup?) = View(context)
    }

    @Test
    fun hexAndBase64RoundTrip() {
        // Each signed byte becomes two lowercase digits: 10 is 0a, -1 is ff and -85 is ab (256 -
        // 85 = 171 = 0xab); parsing accepts mixed case.
        assertEquals("0affab", byteArrayOf(10, -1, -85).toHexString())
        assertArrayEquals(byteArrayOf(10, -1, -85), "0AFFab".toByteArrayFromHexString())
        // Encoded as UTF-8: six ASCII bytes plus three for 漢 make nine, three full 3-byte groups,
        // so twelve characters and no padding.
        assertEquals("aGFuamEg5ryi", "hanja 漢".toBase64String())
        assertEquals("hanja 漢", String("aGFuamEg5ryi".base64Decoding()))
        // Two bytes fill only three Base64 characters, so one '=' pads the group to four.
        assertEquals("AP8=", byteArrayOf(0, -1).toBase64String())
    }

    @Test
    fun jsonArrayHelpers() {
        val array = JSONArray().put(JSONObject().put("a", 1)).put(JSONObject().put("a", 2)).put(JSONObject().put("a", 3))
        assertEquals(listOf(1, 2, 3), array.toMutableJSONObjectList().map { it.getInt("a") })
        assertEquals(3, array.toMutableList().size)
        // Only membership is checked since the order is random; the next assert shows the source
        // array keeps its order.
        val shuffled = array.shuffled()
        assertEquals(setOf(1, 2, 3), (0 until 3).map { shuffled.getJSONObject(it).getInt("a") }.toSet())
        assertEquals(1, array.getJSONObject(0).getInt("a"))
        // A string element cannot become a JSONObject; the AssertionError for a missing exception
        // is not caught by the JSONException handler, so it fails the test.
        try {
            JSONArray().put("x").toMutableJSONObjectList()
            throw AssertionError("expected JSONException")
        } catch (e: JSONException) {
        }
    }

    @Test
    fun toJsonSkipsExcludedFields() {
        assertEquals("""{"grade":"8"}""", Data("8", "hidden").toJson())
    }

    @Test
    fun activityHelpersShowProgressSnackbarAndClicks() {
        val activity = Robolectric.buildActivity(ClickActivity::class.java).setup().get()
        assertSame(activity.group, activity.rootView)

        activity.showProgressBar()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        activity.closeProgressBar()
        assertFalse(dialog.isShowing)

        activity.showSnackbarOnlyMessage("저장되었습니다.")
        // Idles the main looper so posted work runs before the snackbar's text view is looked up.
        shadowOf(Looper.getMainLooper()).idle()
        val snackbarText = activity.window.decorView.findViewById<TextView>(MaterialR.id.snackbar_text)
        assertEquals("저장되었습니다.", snackbarText.text.toString())

        // Only leaf views of the class get the listener
        activity.setViewOnClickListener(TextView::class.java)
        // Button extends TextView, so both record clicks; the LinearLayout group is not a TextView
        // and records nothing.
        activity.button.performClick()
        activity.text.performClick()
        activity.group.performClick()
        assertEquals(listOf<View>(activity.button, activity.text), activity.clicked)

        // Wiring by id reaches the group that class-based wiring skipped.
        activity.setViewOnClickListener(activity.group.id)
        activity.group.performClick()
        assertSame(activity.group, activity.clicked.last())
    }

    @Test
    fun replaceFragmentNeedsAContainerAndFragmentClicksReachLeaves() {
        val activity = Robolectric.buildActivity(ClickActivity::class.java).setup().get()
        val fragment = ClickFragment()
        // With no container id set, the replacement leaves no top fragment;
        // executePendingTransactions flushes the commit before checking.
        activity.replaceFragment(fragment)
        activity.supportFragmentManager.executePendingTransactions()
        assertNull(activity.topFragment)

        val container = FrameLayout(activity).apply { id = View.generateViewId() }
        activity.group.addView(container)
        activity.setFragmentContainerViewId(container.id)
        activity.replaceFragment(fragment)
        activity.supportFragmentManager.executePendingTransactions()
        assertSame(fragment, activity.topFragment)

        // The TextView is not a Button, so only child 1 is recorded.
        fragment.setViewOnClickListener(Button::class.java)
        val root = fragment.binding.root as LinearLayout
        root.getChildAt(0).performClick()
        root.getChildAt(1).performClick()
        assertEquals(listOf(root.getChildAt(1)), fragment.clicked)
    }

    @Test
    fun adapterCountsEveryListKind() {
        val context = Robolectric.buildActivity(Activity::class.java).get()
        val json = JSONArray().put(JSONObject().put("hanja", "天"))
        // JSONArrays, Lists and arrays count their elements; a String counts as empty with null
        // items, and getJSONItem gives null when rows are not JSON objects.
        assertEquals(1, ListAdapter(context, json).count)
        assertEquals("天", ListAdapter(context, json).getJSONItem(0)!!.getString("hanja"))
        assertEquals(2, ListAdapter(context, listOf("a", "b")).count)
        assertEquals("b", ListAdapter(context, arrayOf("a", "b")).getItem(1))
        assertEquals(0, ListAdapter(context, "text").count)
        assertNull(ListAdapter(context, "text").getItem(0))
        assertNull(ListAdapter(context, listOf("a")).getJSONItem(0))
    }

    @Test
    fun viewPagerIgnoresTouchesWhenNotSwipeable() {
        val pager = PViewPager(Robolectric.buildActivity(Activity::class.java).get())
        val down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 10f, 0)
        // With swiping off, both touch and intercept handlers refuse a plain ACTION_DOWN.
        pager.swipeable = false
        assertFalse(pager.onTouchEvent(down))
        assertFalse(pager.onInterceptTouchEvent(down))
    }
}
