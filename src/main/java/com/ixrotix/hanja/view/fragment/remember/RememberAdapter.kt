/*
 * Binds each remember-list entry to a row showing the hanja, its huneum and a detail line built
 * from grade_name, busu and chonghoek. A tap goes to the study screen with type "remember". It
 * hands over rememberViewModel's current grade and sort, the row's position and the whole list as
 * JSON, so the study screen pages through exactly the rows shown.
 */
package com.ixrotix.hanja.view.fragment.remember

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.ixrotix.hanja.R
import com.ixrotix.hanja.databinding.ItemRememberBinding
import java.util.Locale
import org.json.JSONArray

/**
 * Rows of the remember list; a tap opens the study screen on the same list at that row.
 */
class RememberAdapter(private val rememberList: JSONArray, private val fragment: RememberFragment) :
    RecyclerView.Adapter<RememberFragment.RememberViewHolder>() {
    override fun getItemCount(): Int = rememberList.length()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RememberFragment.RememberViewHolder =
        RememberFragment.RememberViewHolder(ItemRememberBinding.inflate(LayoutInflater.from(parent.context), parent, false).root)

    override fun onBindViewHolder(holder: RememberFragment.RememberViewHolder, position: Int) {
        val item = rememberList.getJSONObject(position)
        val binding = ItemRememberBinding.bind(holder.itemView)
        // Setting the text locale to Korea makes the hanja render with Korean glyph forms.
        binding.textHanja.textLocale = Locale.KOREA
        binding.textHanja.text = item.getString("hanja")
        binding.textHuneum.text = item.getString("huneum")
        // For example, grade_name "7급", busu "土" and chonghoek "6" give "7급\n부수 : 土 / 총획 : 6획".
        binding.textHanjaInfo.text = item.getString("grade_name") + "\n부수 : " + item.getString("busu") + " / 총획 : " + item.getString("chonghoek") + "획"
        holder.itemView.setOnClickListener {
            // The view model is read at tap time, so the grade and sort sent are those current
            // when the row is tapped.
            val viewModel = fragment.rememberViewModel
            // position is captured when the row is bound, and remember_data is serialised from the
            // same array, so index points at this row's entry.
            fragment.findNavController().navigate(
                R.id.navigation_hanja, bundleOf(
                    "grade" to viewModel.grade,
                    "sort" to viewModel.selectedSort,
                    "type" to "remember",
                    "index" to position,
                    "remember_data" to rememberList.toString()
                )
            )
        }
    }
}
