/*
 * Shows the hanja grade list on the home screen and sends taps into the study screen. The fragment
 * gets its HomeViewModel, inflates the binding, sets up the toolbar and bookmark button, then
 * observes gradeData before calling requestGradeList, so the response reaches a registered
 * observer. Each non-null JSONArray emission builds a fresh adapter whose rows show remembered
 * versus total counts, while a null emission shows a failure toast. Tapping a row opens an option
 * dialog whose choice is packed into a Bundle and passed to the hanja destination.
 */
package com.ixrotix.hanja.ui.home

import android.app.AlertDialog
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.os.bundleOf
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.auth.FirebaseAuth
import com.ixrotix.base.view.PBaseFragment
import com.ixrotix.hanja.R
import com.ixrotix.hanja.databinding.FragmentHomeBinding
import java.util.Locale

class HomeFragment : PBaseFragment<FragmentHomeBinding>() {

    private lateinit var homeViewModel: HomeViewModel

    /**
     * Holds no view references, so each bind looks up the row's views again with findViewById.
     */
    class GradeListViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {}

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Scoped to this fragment, so the model and its last grade list outlive view recreation
        // but not the fragment itself.
        homeViewModel =
            ViewModelProvider(this).get(HomeViewModel::class.java)

        val binding = FragmentHomeBinding.inflate(inflater, container, false)
        this.binding = binding
        binding.collapsingToolbarLayout.setExpandedTitleTypeface(Typeface.DEFAULT_BOLD)
        binding.collapsingToolbarLayout.setCollapsedTitleTypeface(Typeface.DEFAULT)
        binding.toolbar.setTitle(R.string.hanja_grade)
        // The Korean locale steers font fallback toward Korean glyph forms for the button's text.
        binding.btnBookmark.setTextLocale(Locale.KOREA)
        binding.btnBookmark.text = "책갈피"
        binding.btnBookmark.setOnClickListener {
            // If the fragment is detached, activity is null and the tap does nothing.
            activity?.findNavController(R.id.nav_host_fragment)?.navigate(R.id.navigation_bookmark)
        }

        // Tied to the view's lifecycle, so the observer stops with the view, and a recreated view
        // first receives the model's current value.
        homeViewModel.gradeData.observe(viewLifecycleOwner) {
            if (it != null) {
                val data = it

                // A new adapter capturing this array is built on every emission, replacing the old
                // one rather than updating it in place.
                binding.list.adapter = object : RecyclerView.Adapter<GradeListViewHolder>() {
                    override fun onCreateViewHolder(
                        parent: ViewGroup,
                        viewType: Int
                    ): GradeListViewHolder {
                        return GradeListViewHolder(
                            LayoutInflater.from(parent.context).inflate(

                                R.layout.item_grade_list, parent, false
                            )
                        )
                    }

                    override fun getItemCount(): Int {
                        // The row count is the array length, and each position indexes straight
                        // into the array.
                        return data.length();
                    }

                    override fun onBindViewHolder(holder: GradeListViewHolder, position: Int) {
                        // getString and getInt throw JSONException when a key is missing or can't
                        // be converted, so each element must carry grade, grade_name, count and
                        // remember_count.
                        val jsonObject = data.getJSONObject(position)
                        holder.itemView.findViewById<TextView>(R.id.text_grade).text =
                            jsonObject.getString("grade_name")
                        holder.itemView.findViewById<TextView>(R.id.text_count).text =
                            jsonObject.getString("remember_count") + " / " + jsonObject.getString("count")
                        // Max is set before progress because ProgressBar clamps progress to the
                        // current max: with 12 of 50 remembered and a recycled row's old max of
                        // 10, the reverse order would show 10.
                        holder.itemView.findViewById<ProgressBar>(R.id.progress_bar).max =
                            jsonObject.getInt("count")
                        holder.itemView.findViewById<ProgressBar>(R.id.progress_bar).progress =
                            jsonObject.getInt("remember_count")

                        // The listener is replaced on every bind, so a recycled row always acts on
                        // the element it currently shows.
                        holder.itemView.setOnClickListener {
                            // The remembered-options menu appears only for a signed-in user who
                            // has remembered some but not all of the grade: remember_count 5 of
                            // count 20 qualifies, while 0 of 20 or 20 of 20 falls to the plain
                            // menu.
                            if (FirebaseAuth.getInstance().currentUser != null && jsonObject.getInt("remember_count") > 0 && jsonObject.getInt("remember_count") != jsonObject.getInt("count")) {
                                AlertDialog.Builder(context)
                                    .setTitle(jsonObject.getString("grade_name"))
                                    .setItems(
                                        R.array.arr_hanja_options_remember
                                    ) { dialog, which ->

                                        val bundle = bundleOf()
                                        bundle.putString("grade", jsonObject.getString("grade"))
                                        bundle.putString(
                                            "grade_name",
                                            jsonObject.getString("grade_name")
                                        )

                                        // Both dialogs send the same four keys, with type fixed to
                                        // home.
                                        bundle.putString("type", "home")

                                        // Options 2 and 3 use remembered hanja, options 1 and 3 shuffle
                                        if (which == 2 || which == 3) {
                                            bundle.putBoolean("is_remembered", true)
                                        } else {
                                            bundle.putBoolean("is_remembered", false)
                                        }

                                        // Traced through: which 0 sends both flags false, 1 sets
                                        // only is_shuffle, 2 sets only is_remembered, and 3 sets
                                        // both.
                                        if (which == 1 || which == 3) {
                                            bundle.putBoolean("is_shuffle", true)
                                        } else {
                                            bundle.putBoolean("is_shuffle", false)
                                        }

                                        activity?.findNavController(R.id.nav_host_fragment)
                                            ?.navigate(R.id.navigation_hanja, bundle)
                                        dialog.dismiss()
                                    }
                                    .setNegativeButton("취소") { dialog, _ ->
                                        dialog.dismiss()
                                    }
                                    .show()

                            } else {
                                // In this plain menu is_remembered is always false, and only which
                                // 1 turns on shuffling.
                                AlertDialog.Builder(context)
                                    .setTitle(jsonObject.getString("grade_name"))
                                    .setItems(
                                        R.array.arr_hanja_options
                                    ) { dialog, which ->

                                        val bundle = bundleOf()
                                        bundle.putString("grade", jsonObject.getString("grade"))
                                        bundle.putString(
                                            "grade_name",
                                            jsonObject.getString("grade_name")
                                        )

                                        bundle.putString("type", "home")

                                        bundle.putBoolean("is_remembered", false)

                                        if (which == 1) {
                                            bundle.putBoolean("is_shuffle", true)
                                        } else {
                                            bundle.putBoolean("is_shuffle", false)
                                        }

                                        activity?.findNavController(R.id.nav_host_fragment)
                                            ?.navigate(R.id.navigation_hanja, bundle)
                                        dialog.dismiss()
                                    }
                                    .setNegativeButton("취소") { dialog, _ ->
                                        dialog.dismiss()
                                    }
                                    .show()
                            }
                        }
                    }
                }
            } else {
                // A null value arrives when the response carried no data, as set in
                // HomeViewModel.onCallback.
                Toast.makeText(
                    context,
                    "한자 정보를 가져오는데 실패하였습니다.",
                    Toast.LENGTH_LONG
                ).show()
            }

        }

        // Requested after the observer is registered and on every view creation, so returning to
        // this screen reloads the counts.
        homeViewModel.requestGradeList(requireContext())

        return binding.root
    }

}
