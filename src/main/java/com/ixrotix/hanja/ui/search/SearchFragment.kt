/*
 * Shows search results for the text typed into the search view and highlights where the typed
 * characters appear. Each query change either clears the view model's list or asks it to search.
 * The searchData observer builds the RecyclerView adapter once, later only notifies it, and puts
 * the result count in the toolbar title. When a row is bound, it reads the current query again and
 * turns it into a regex, and keywordMatcher wraps the match in red font markup. Tapping a row
 * navigates to the hanja screen with the query and the row position.
 */
package com.ixrotix.hanja.ui.search

import android.graphics.Typeface
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.SearchView
import androidx.core.os.bundleOf
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView

import com.ixrotix.base.view.PBaseFragment
import com.ixrotix.hanja.R
import com.ixrotix.hanja.databinding.FragmentSearchBinding

import java.util.Locale
import java.util.regex.Matcher
import java.util.regex.Pattern

class SearchFragment : PBaseFragment<FragmentSearchBinding>() {
    lateinit var viewModel: SearchViewModel

    class SearchListViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        viewModel = ViewModelProvider(this).get(SearchViewModel::class.java)
        binding = FragmentSearchBinding.inflate(inflater, container, false)

        binding.collapsingToolbarLayout.setExpandedTitleTypeface(Typeface.DEFAULT_BOLD)
        binding.collapsingToolbarLayout.setCollapsedTitleTypeface(Typeface.DEFAULT)
        binding.toolbar.setTitle(R.string.title_search)

        viewModel.searchData.observe(viewLifecycleOwner, {
            if (viewModel.searchData != null) {
                // The adapter is created on the first emission and reads searchData.value on every
                // call, so later emissions only need notifyDataSetChanged.
                if (binding.list.adapter == null) {
                    binding.list.adapter = object : RecyclerView.Adapter<SearchListViewHolder>() {
                        override fun onCreateViewHolder(
                            parent: ViewGroup,
                            viewType: Int
                        ): SearchFragment.SearchListViewHolder {
                            var view = LayoutInflater.from(parent.context)
                                .inflate(R.layout.item_remember, parent, false)
                            return SearchListViewHolder(view)
                        }

                        override fun getItemCount(): Int {
                            return viewModel.searchData.value!!.length()
                        }

                        override fun onBindViewHolder(
                            holder: SearchListViewHolder,
                            position: Int
                        ) {
                            val itemData = viewModel.searchData.value!!.getJSONObject(position)
                            // The query is read from the search view at bind time, not stored with
                            // the data, and all spaces are stripped before it becomes a pattern.
                            val chs = binding.searchView.query.toString().replace(" ", "").toCharArray()
                            // Build a pattern that matches the typed characters with optional whitespace between them
                            var keyword = ""
                            // For the query "a b" the loop yields [a]\s{0,}[b], which matches "ab"
                            // as well as "a  b"; each character sits alone in a bracket class.
                            for (ch in chs) {
                                keyword += if (keyword.isNotEmpty()) {
                                    "\\s{0,}[$ch]"
                                } else {
                                    "[$ch]"
                                }
                            }
                            val hanja = itemData.getString("hanja")
                            val huneum = itemData.getString("huneum")
                            val busu = itemData.getString("busu")

                            holder.itemView.findViewById<TextView>(R.id.text_hanja).textLocale = Locale.KOREA
                            holder.itemView.findViewById<TextView>(R.id.text_hanja).text =
                                Html.fromHtml(keywordMatcher(keyword, hanja))
                            holder.itemView.findViewById<TextView>(R.id.text_huneum).text =
                                Html.fromHtml(keywordMatcher(keyword, huneum))
                            // The info line mixes fixed text with field values, and only busu gets
                            // highlighting here.
                            holder.itemView.findViewById<TextView>(R.id.text_hanja_info).text =
                                Html.fromHtml(itemData?.getString("grade_name") + "<br/>부수 : " + keywordMatcher(keyword, busu) + " / 총획 : " + itemData?.getString("chonghoek") + "획")
                            holder.itemView.setOnClickListener {
                                // The bundle carries the raw query with its spaces kept, and the
                                // adapter position as index.
                                val bundle = bundleOf(
                                    "type" to "search",
                                    "keyword" to binding.searchView.query.toString(),
                                    "index" to position
                                )
                                activity?.findNavController(R.id.nav_host_fragment)
                                    ?.navigate(R.id.navigation_hanja, bundle)
                            }
                        }
                    }
                } else {
                    binding.list.adapter!!.notifyDataSetChanged()
                }

                // With 12 results the title ends in " (12)".
                binding.collapsingToolbarLayout.title = "한자 찾기 (" + viewModel.searchData.value!!.length() + ")"
            } else {
                binding.collapsingToolbarLayout.title = "한자 찾기"
            }
        })

        binding.searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                return false
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                // An empty query and the single characters "_" and "/" clear the list instead of
                // searching.
                if (newText.isNullOrEmpty() || newText == "_" || newText == "/") {
                    viewModel.dataReset()
                } else {
                    viewModel.requestSearch(newText!!)
                }

                // Returning false leaves the default handling to the SearchView.
                return false
            }
        })

        return binding.root
    }

    private fun keywordMatcher(
        keyword: String,
        value: String
    ): String {
        // A query character that breaks the pattern, such as a backslash, makes compile throw; the
        // catch falls through and the value comes back without markup.
        try {
            val p = Pattern.compile(keyword)
            val m: Matcher = p.matcher(value)
            // Only the first match is looked up, but String.replace then wraps every occurrence of
            // that exact text, so with keyword [a] the value "aXa" gets two red spans; an empty
            // keyword or value is returned unchanged.
            if (keyword.isNotEmpty() && value.isNotEmpty() && m.find()) {
                val group = m.group()
                return value.replace(group, "<font color='red'>$group</font>")
            }
        } catch (e: Exception) {
        }

        return value
    }
}
