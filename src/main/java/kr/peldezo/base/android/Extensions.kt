/*
 * Gathers extension helpers for Android screens and data: converting and shuffling JSON arrays,
 * Base64 and hex encoding, showing Snackbars and a loading indicator, Gson serialization and
 * PendingIntent flags. The functions share no state, and each call builds what it needs, such as a
 * fresh Gson. Fragment variants forward to their host Activity through the nullable activity
 * property, so they do nothing while no activity is attached. All Activity snackbar overloads end
 * in the four-argument showSnackbar.
 */
package kr.peldezo.base.android

import android.app.Activity
import android.app.PendingIntent
import android.graphics.Color
import android.os.Build
import android.util.Base64
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.AutoCompleteTextView
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.google.android.material.snackbar.Snackbar
import com.google.gson.ExclusionStrategy
import com.google.gson.FieldAttributes
import com.google.gson.GsonBuilder
import com.ixrotix.base.R
import com.ixrotix.base.util.PViewUtil
import com.ixrotix.base.view.PBaseAdapter

import kr.peldezo.base.android.util.Logger
import kr.peldezo.base.android.view.LoadingIndicator

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * A new Logger is built on every access, tagged with the receiver's runtime class simple name.
 */
val Any.logger get() = Logger(this::class.java.simpleName)

fun JSONArray.toMutableList(): MutableList<Any> {
    // Placeholder entries sized to length() are created first, so each index can then be
    // overwritten in order with the array's element.
    val list = MutableList<Any>(length()) {}
    list.forEachIndexed { index, _ -> list[index] = get(index) }
    return list
}

@Throws(JSONException::class)
fun JSONArray.toMutableJSONObjectList(): MutableList<JSONObject> {
    // getJSONObject throws JSONException as soon as an element is not an object.
    return MutableList(length()) { getJSONObject(it) }
}

fun JSONArray.shuffled(): JSONArray {
    // Fills a new array from a shuffled list copy, so the receiver keeps its order.
    val newJsonArr = JSONArray()
    toMutableList().shuffled().forEach { newJsonArr.put(it) }
    return newJsonArr
}

fun String.toBase64String(): String {
    // Encodes the string's UTF-8 bytes; NO_WRAP keeps the result on one line.
    return Base64.encodeToString(toByteArray(), Base64.NO_WRAP)
}

fun String.base64Decoding(): ByteArray {
    // Decodes the string's bytes as Base64 with the same NO_WRAP flag used for encoding.
    return Base64.decode(toByteArray(), Base64.NO_WRAP)
}

fun ByteArray.toBase64String(): String {
    return Base64.encodeToString(this, Base64.NO_WRAP)
}

fun ByteArray.toHexString(): String {
    val hexChars = "0123456789ABCDEF".toCharArray()
    val sb = StringBuffer()
    forEach {
        val i = it.toInt()
        // Parsed as (i and 0xf0) ushr 4, so sign extension of negative bytes is masked off; byte
        // -85 (0xAB) gives 0xA0 ushr 4 = 10 'A', then 0x0B gives 'B'.
        sb.append(hexChars[i and 0xf0 ushr 4])
        sb.append(hexChars[i and 0x0f])
    }
    // The upper-case table is lowercased at the end, so -85 yields "ab".
    return sb.toString().lowercase()
}

fun String.toByteArrayFromHexString(): ByteArray {
    val len = length
    val data = ByteArray(len / 2)
    var i = 0
    while (i < len) {
        // Expects an even number of hex digits; the pair "ab" gives (10 shl 4) + 11 = 171, stored
        // as byte -85.
        data[i / 2] = ((Character.digit(this[i], 16) shl 4) + Character.digit(this[i + 1], 16)).toByte()
        i += 2
    }
    return data
}

/**
 * Safe cast: null when no adapter is set or it is not a PBaseAdapter.
 */
val AdapterView<*>.pAdapter: PBaseAdapter? get() = adapter as? PBaseAdapter

val AutoCompleteTextView.pAdapter: PBaseAdapter? get() = adapter as? PBaseAdapter

/**
 * The first child of the android.R.id.content frame is the activity's own layout root, which
 * Snackbar.make uses to find a parent.
 */
val Activity.rootView
    get() = (findViewById<View>(android.R.id.content) as ViewGroup).getChildAt(0)

fun Activity.showProgressBar() {
    LoadingIndicator.show(this)
}

fun Activity.closeProgressBar() {
    LoadingIndicator.dismiss()
}

fun Fragment.showProgressBar() {
    activity?.showProgressBar()
}

fun Fragment.closeProgressBar() {
    activity?.closeProgressBar()
}

fun Activity.showSnackbar(message: String, bottomMargin: Float, actionText: String?, listener: View.OnClickListener?) {
    // With a null actionText or listener, Snackbar hides its action button, which the message-only
    // overloads rely on.
    val snackbar = Snackbar.make(rootView, message, Snackbar.LENGTH_LONG).setAction(actionText, listener)
    val layoutParams = snackbar.view.layoutParams as ViewGroup.MarginLayoutParams
    // bottomMargin is given in dp, converted to pixels and added to the existing bottom margin.
    layoutParams.setMargins(
        layoutParams.leftMargin,
        layoutParams.topMargin,
        layoutParams.rightMargin,
        layoutParams.bottomMargin + PViewUtil.convertDpToPixel(bottomMargin, this).toInt()
    )
    // The params are assigned back so the changed margin is applied to the view.
    snackbar.view.layoutParams = layoutParams

    snackbar.view.findViewById<TextView>(R.id.snackbar_text).apply {
        setTextColor(Color.parseColor("#BFBFBF"))
        // The DIP unit keeps the text at 16 dp, independent of the user's font scaling.
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
    }
    snackbar.show()
}

fun Activity.showSnackbarOnlyMessage(message: String, bottomMargin: Float) {
    showSnackbar(message, bottomMargin, null, null)
}

fun Activity.showSnackbarOnlyMessage(message: String) {
    showSnackbarOnlyMessage(message, 0f)
}

/**
 * Evaluates to null without showing anything when the fragment has no activity.
 */
fun Fragment.showSnackbar(message: String, bottomMargin: Float, actionText: String?, listener: View.OnClickListener?) =
    activity?.showSnackbar(message, bottomMargin, actionText, listener)

fun Fragment.showSnackbarOnlyMessage(message: String, bottomMargin: Float) =
    activity?.showSnackbarOnlyMessage(message, bottomMargin)

fun Fragment.showSnackbarOnlyMessage(message: String) =
    activity?.showSnackbarOnlyMessage(message)

fun Any.toJson(): String {
    // A new Gson is built on every call; only fields annotated with Exclude are skipped, never
    // whole classes.
    val gson = GsonBuilder().addSerializationExclusionStrategy(object : ExclusionStrategy {
        override fun shouldSkipField(f: FieldAttributes?): Boolean {
            // Works only because Exclude is retained at runtime and is therefore visible to
            // reflection.
            return f?.getAnnotation(Exclude::class.java) != null
        }

        override fun shouldSkipClass(clazz: Class<*>?): Boolean {
            return false
        }

    }).create()
    return gson.toJson(this)
}

/**
 * From API 31 (S) a PendingIntent must declare its mutability, so FLAG_IMMUTABLE is set there and
 * no flag below that.
 */
val PendingIntent_FLAG_DEFAULT get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_IMMUTABLE else 0

/**
 * Always requests FLAG_UPDATE_CURRENT, adding FLAG_IMMUTABLE only from API 31.
 */
val PendingIntent_FLAG_UPDATE_CURRENT get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE else PendingIntent.FLAG_UPDATE_CURRENT
