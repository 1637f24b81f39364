package com.ixrotix.hanja.view

import android.app.AlertDialog
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.widget.ArrayAdapter
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.ixrotix.base.util.PPreferences
import com.ixrotix.hanja.LoginActivity
import com.ixrotix.hanja.R
import com.ixrotix.hanja.databinding.DialogSortInnerViewBinding
import com.ixrotix.hanja.view.fragment.remember.RememberFragment
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.json.JSONObject

/**
 * Click listener of the view.fragment screens' buttons, by action: 1 opens today's stored daily
 * list in the study screen, 3 opens the login screen (RememberFragment reloads on result 4001),
 * 6 opens RememberFragment's sort and grade dialog.
 */
class ActionClickListener(private val fragment: Fragment, private val action: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        val context = fragment.requireContext()
        when (action) {
            1 -> {
                val stored = PPreferences.getString(context, "pref_daily_hanja_stored")
                val today = SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(Calendar.getInstance().time)
                // Only a list stored today is opened.
                if (!stored.isNullOrEmpty() && JSONObject(stored).getString("date") == today) {
                    fragment.findNavController().navigate(R.id.navigation_hanja, bundleOf("type" to "daily"))
                }
            }
            3 -> fragment.startActivityForResult(Intent(context, LoginActivity::class.java), 0)
            6 -> showSortDialog(fragment as RememberFragment)
        }
    }

    private fun showSortDialog(fragment: RememberFragment) {
        val viewModel = fragment.rememberViewModel
        val grades = viewModel.gradeList
        // The grade spinner is built from the grade list, so nothing opens before it has loaded.
        if (grades.length() == 0) return
        val context = fragment.requireContext()
        val inner = DialogSortInnerViewBinding.inflate(LayoutInflater.from(context))
        inner.spinnerSort.adapter = ArrayAdapter(context, R.layout.view_simple_text, context.resources.getStringArray(R.array.arr_remember_sort))
        // The saved sort is the spinner position as text.
        viewModel.selectedSort.toIntOrNull()?.let { inner.spinnerSort.setSelection(it) }
        // Position 0 is "전체" (no grade filter), so grade i sits at position i + 1.
        val names = listOf("전체") + (0 until grades.length()).map { grades.getJSONObject(it).getString("grade_name") }
        inner.spinnerGrade.adapter = ArrayAdapter(context, R.layout.view_simple_text, names)
        (0 until grades.length()).firstOrNull { grades.getJSONObject(it).getString("grade") == viewModel.grade }
            ?.let { inner.spinnerGrade.setSelection(it + 1) }
        AlertDialog.Builder(context)
            .setTitle("조회 조건 설정")
            .setView(inner.root)
            .setPositiveButton("조회") { _, _ ->
                viewModel.selectedSort = inner.spinnerSort.selectedItemPosition.toString()
                val position = inner.spinnerGrade.selectedItemPosition
                viewModel.grade = if (position <= 0) "" else grades.getJSONObject(position - 1).getString("grade")
                PPreferences.putString(context, "pref_memember_sort", viewModel.selectedSort)
                PPreferences.putString(context, "pref_memember_grade", viewModel.grade)
                fragment.loadRememberList()
            }
            .setNegativeButton("취소", null)
            .show()
    }
}
