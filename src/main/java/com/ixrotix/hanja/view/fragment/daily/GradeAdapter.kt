package com.ixrotix.hanja.view.fragment.daily

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.ixrotix.base.util.PPreferences
import com.ixrotix.hanja.databinding.ItemGradeBinding
import org.json.JSONArray

/**
 * One row showing the saved grade range the daily hanja are drawn from, e.g. "8급 ~ 4급".
 */
class GradeAdapter(private val fragment: DailyFragment, private val gradeList: JSONArray) :
    RecyclerView.Adapter<DailyFragment.GradeViewHolder>() {
    override fun getItemCount(): Int = if (gradeList.length() > 0) 1 else 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DailyFragment.GradeViewHolder =
        DailyFragment.GradeViewHolder(ItemGradeBinding.inflate(LayoutInflater.from(parent.context), parent, false).root)

    override fun onBindViewHolder(holder: DailyFragment.GradeViewHolder, position: Int) {
        // The saved positions (defaults 0 and 4, as the settings use) are kept inside the list.
        val last = gradeList.length() - 1
        val start = PPreferences.getInt(fragment.requireContext(), "pref_daily_hanja_grade_start", 0).coerceIn(0, last)
        val end = PPreferences.getInt(fragment.requireContext(), "pref_daily_hanja_grade_end", 4).coerceIn(start, last)
        DailyFragment.GradeRangeListener(ItemGradeBinding.bind(holder.itemView), gradeList).onValueChanged(start, end)
    }
}
