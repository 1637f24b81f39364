/*
 * Sends a tap on a bookmark row to the study screen, passing the item's grade, grade name and
 * index, plus the whole item as a JSON string.
 */
package com.ixrotix.hanja.view.fragment.bookmark

import android.view.View
import androidx.core.os.bundleOf
import androidx.navigation.fragment.findNavController
import com.ixrotix.hanja.R
import org.json.JSONObject

/**
 * Opens the study screen at the bookmarked hanja of the item's grade.
 */
class BookmarkClick(private val item: JSONObject?, private val fragment: BookmarkFragment) : View.OnClickListener {
    override fun onClick(v: View) {
        // A null item makes the tap do nothing.
        val item = item ?: return
        // getString and getInt throw JSONException when grade, grade_name or index is missing, so
        // the item must carry all three.
        fragment.findNavController().navigate(
            R.id.navigation_hanja, bundleOf(
                "grade" to item.getString("grade"),
                "grade_name" to item.getString("grade_name"),
                "index" to item.getInt("index"),
                "type" to "home",
                "is_remembered" to false,
                "bookmark_item" to item.toString()
            )
        )
    }
}
