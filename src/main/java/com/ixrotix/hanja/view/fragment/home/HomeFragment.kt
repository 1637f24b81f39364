/*
 * Shows the list of hanja grades from the server, one row per grade with its remembered and total
 * counts and a progress bar. onCreateView gets the view model and binding, and then sets up the
 * toolbar and bookmark button. It ties gradeData to the list and posts the grade list request,
 * with GradeListCallback holding the view model. Each JSONArray that gradeData emits is wrapped in
 * a new GradeAdapter, and each bound row gets a GradeClickListener for its own JSON object.
 */
package com.ixrotix.hanja.view.fragment.home

import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.RecyclerView

import com.ixrotix.hanja.R
import com.ixrotix.hanja.api.ApiClient
import com.ixrotix.hanja.databinding.FragmentHomeBinding
import com.ixrotix.base.view.PBaseFragment
import com.ixrotix.hanja.ui.home.HomeViewModel

import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

class HomeFragment : PBaseFragment<FragmentHomeBinding>() {
    lateinit var homeViewModel: HomeViewModel

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        homeViewModel =
            ViewModelProvider(this)[HomeViewModel::class.java]
        binding = FragmentHomeBinding.inflate(inflater, container, false)
        // This must run after binding is assigned because every step uses it, and the observer is
        // attached before the request is sent.
        initData()
        return binding.root
    }

    private fun initData() {
        initView()
        initObserver()
        getData()
    }

    private fun initView() {
        binding.collapsingToolbarLayout.setExpandedTitleTypeface(Typeface.DEFAULT_BOLD)
        binding.collapsingToolbarLayout.setCollapsedTitleTypeface(Typeface.DEFAULT)
        binding.toolbar.setTitle(R.string.hanja_grade)
        binding.btnBookmark.textLocale = Locale.KOREA
        binding.btnBookmark.text = "책갈피"
        binding.btnBookmark.setOnClickListener {
            findNavController().navigate(R.id.navigation_bookmark)
        }
    }

    private fun initObserver() {
        // Each grade list result replaces the list adapter
        homeViewModel.gradeData.observe(viewLifecycleOwner) {
            binding.list.adapter = GradeAdapter(this, it)
        }
    }

    /**
     * The request body is just org "1". The response goes to GradeListCallback, which gets the
     * context and the same view model whose gradeData the list observes.
     */
    private fun getData() {
        val context = requireContext()
        ApiClient(context).post(
            "https://app-server.example/hanja/api/v1/grade/gradeList",
            JSONObject().put("org", "1"),
            GradeListCallback(context, homeViewModel)
        )
    }

    companion object {
        const val DEFAULT_INDEX = 0
    }

    class GradeViewHolder(view: View) : RecyclerView.ViewHolder(view)
    /**
     * Each array element must be an object with grade_name, count and remember_count. org.json's
     * getJSONObject, getString and getInt throw JSONException if a key is missing or cannot be
     * converted.
     */
    class GradeAdapter(
        val fragment: HomeFragment,
        val array: JSONArray,
    ) : RecyclerView.Adapter<GradeViewHolder>() {
        override fun onBindViewHolder(holder: GradeViewHolder, position: Int) {
            val jObject = array.getJSONObject(position)
            holder.itemView.findViewById<TextView>(R.id.text_grade).text = jObject.getString("grade_name")
            // For example, remember_count 12 and count 50 show "12 / 50", and the bar gets max 50
            // and progress 12.
            holder.itemView.findViewById<TextView>(R.id.text_count).text = jObject.getString("remember_count") + " / " + jObject.getString("count")
            // Max is set before progress because ProgressBar clamps progress to the current max.
            // Setting progress 120 while max is still 100 would otherwise stick at 100.
            holder.itemView.findViewById<ProgressBar>(R.id.progress_bar).max = jObject.getInt("count")
            holder.itemView.findViewById<ProgressBar>(R.id.progress_bar).progress = jObject.getInt("remember_count")
            // The listener is replaced on every bind, so a recycled row never keeps the previous
            // row's JSON object.
            holder.itemView.setOnClickListener(GradeClickListener(fragment, jObject))
        }
        override fun getItemCount(): Int = array.length()
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GradeViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_grade_list, parent, false)
            return GradeViewHolder(view)
        }
    }
}
