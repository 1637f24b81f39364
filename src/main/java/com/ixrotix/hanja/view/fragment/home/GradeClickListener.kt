package com.ixrotix.hanja.view.fragment.home

import android.app.AlertDialog
import android.view.View
import androidx.core.os.bundleOf
import androidx.navigation.fragment.findNavController
import com.ixrotix.hanja.HanjaApplication
import com.ixrotix.hanja.R
import org.json.JSONObject

/**
 * Asks how to study the tapped grade and opens the study screen with it.
 */
class GradeClickListener(private val fragment: HomeFragment, private val grade: JSONObject) : View.OnClickListener {
    override fun onClick(v: View) {
        val remembered = grade.getInt("remember_count")
        // The remembered-only options are offered when signed in and 0 < remembered < total.
        val options = if (HanjaApplication.isLoggedIn(fragment.requireContext()) && remembered > 0 && remembered != grade.getInt("count"))
            R.array.arr_hanja_options_remember else R.array.arr_hanja_options
        AlertDialog.Builder(fragment.requireContext())
            .setTitle(grade.getString("grade_name"))
            .setItems(options) { _, which ->
                // 0 in order, 1 shuffled, 2 remembered only in order, 3 remembered only shuffled.
                fragment.findNavController().navigate(
                    R.id.navigation_hanja, bundleOf(
                        "grade" to grade.getString("grade"),
                        "grade_name" to grade.getString("grade_name"),
                        "type" to "home",
                        "is_remembered" to (which >= 2),
                        "is_shuffle" to (which % 2 == 1)
                    )
                )
            }
            .setNegativeButton("취소", null)
            .show()
    }
}
