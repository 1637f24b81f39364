/*
 * Presents a searchable list of hanja entries. The first row is a search header, and each other
 * row shows one of SearchViewModel's results with the query highlighted. The adapter reads the
 * results and the query straight from the view model, and the results observer refreshes the whole
 * list and the toolbar count whenever the results change. highlightMatch builds an HTML string
 * that the bind code renders with Html.fromHtml. Typing in the header goes to SearchQueryListener,
 * and tapping a row goes to ItemClickListener with the result index.
 */
package com.ixrotix.hanja.view.fragment.search

import android.graphics.Typeface
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.ixrotix.hanja.R
import com.ixrotix.hanja.databinding.FragmentSearchBinding
import com.ixrotix.hanja.databinding.ItemRememberBinding
import com.ixrotix.hanja.databinding.ItemSearchHeaderBinding
import com.ixrotix.base.view.PBaseFragment
import kr.peldezo.base.android.RecyclerViewAdapter
import kr.peldezo.base.android.ViewBindingHolder
import org.json.JSONArray
import java.util.Locale
import java.util.regex.Pattern

class SearchFragment : PBaseFragment<FragmentSearchBinding>() {
    
    companion object {
        const val DEFAULT_POSITION = 0

        @JvmStatic
        fun highlightMatch(fragment_instance: SearchFragment, regex: String, text: String): String {
            // Returns text with every occurrence of the first matched substring wrapped in a red
            // font tag. For the pattern [a]\s{0,}[b] and the text "a b, ab", find() matches "a b"
            // and String.replace wraps only that literal, so "ab" stays plain. Any exception, such
            // as an invalid pattern from Pattern.compile, returns text unchanged.
            return try {
                val m = Pattern.compile(regex).matcher(text)
                if (regex.isNotEmpty() && text != "" && m.find()) {
                    text.replace(m.group(), "<font color='red'>" + m.group() + "</font>")
                } else {
                    text
                }
            } catch (e: Exception) {
                text
            }
        }
    }

    // ViewModel 선언
    lateinit var viewModel: SearchViewModel

    /**
     * The saved query goes into the header's search view only on its first bind after each
     * onCreateView, so later rebinds do not overwrite what the user is typing.
     */
    var queryApplied = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // ViewModel 초기화
        viewModel = ViewModelProvider(this)[SearchViewModel::class.java]

        binding = FragmentSearchBinding.inflate(inflater, container, false)
        queryApplied = false
        
        binding.collapsingToolbarLayout.setExpandedTitleTypeface(Typeface.DEFAULT_BOLD);
        binding.collapsingToolbarLayout.setCollapsedTitleTypeface(Typeface.DEFAULT);
        binding.toolbar.setTitle(R.string.title_search)

        binding.list.adapter = object : RecyclerViewAdapter() {
            // One extra row is counted for the header, so null results show only the header.
            override fun getItemCount() = (viewModel.results.value?.length() ?: 0) + 1

            override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
                val viewHolder = viewHolder as ViewBindingHolder<*>

                if (viewHolder.itemViewType == 0) {
                    val _binding = viewHolder.binding as ItemSearchHeaderBinding

                    if (!queryApplied) {
                        _binding.searchView.setQuery(viewModel.query.value, false)
                        queryApplied = true
                    }

                    _binding.searchView.setOnQueryTextListener(SearchQueryListener(this@SearchFragment))
                } else {
                    var _binding = viewHolder.binding as ItemRememberBinding

                    // Result rows are offset by one because position 0 is the header.
                    val item = viewModel.results.value!!.getJSONObject(position - 1)
                    val query = viewModel.query.value!!

                    var hanja = item.getString("hanja")
                    var huneum = item.getString("huneum")
                    var busu = item.getString("busu")

                    // 입력한 글자 사이의 공백을 허용하는 정규식 생성
                    var regex = ""
                    // Spaces are removed and each remaining character becomes a one-character
                    // class joined by \s{0,}. A query of "a b" therefore yields [a]\s{0,}[b],
                    // which matches "ab" or "a  b".
                    for (one in query.replace(" ", "").toCharArray()) {
                        if (regex.length != 0) {
                            regex += "\\s{0,}"
                        }
                        regex += "[" + one + "]"
                    }
                    hanja = highlightMatch(this@SearchFragment, regex, hanja)
                    huneum = highlightMatch(this@SearchFragment, regex, huneum)
                    busu = highlightMatch(this@SearchFragment, regex, busu)


                    // The Korean locale selects Korean glyph forms for the CJK characters in this
                    // view.
                    _binding.textHanja.setTextLocale(Locale.KOREA)
                    _binding.textHanja.setText(Html.fromHtml(hanja))
                    _binding.textHuneum.setText(Html.fromHtml(huneum))

                    // busu may already hold font tags, and the <br/> puts the grade name on a line
                    // above the radical and stroke info, so the whole string goes through
                    // Html.fromHtml.
                    val hanja_string = item.getString("grade_name") + "<br/>부수 : " + busu + " / 총획 : " + item.getString("chonghoek") + "획"
                    _binding.textHanjaInfo.setText(Html.fromHtml(hanja_string))


                    // The listener gets the index into results, not the adapter position.
                    _binding.root.setOnClickListener(ItemClickListener(this@SearchFragment, position - 1))
                }

            }

            override fun getItemViewType(position: Int): Int {
                // Only position 0 is the header (type 0), and every other position is a result row
                // (type 1), matching the casts in onBindViewHolder.
                return if (position == DEFAULT_POSITION) 0 else 1
            }

            override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

                when (viewType) {
                    0 -> {
                        return ViewBindingHolder<ItemSearchHeaderBinding>(ItemSearchHeaderBinding.inflate(layoutInflater, viewGroup, false))
                    }
                    else -> {
                        return ViewBindingHolder<ItemRememberBinding>(ItemRememberBinding.inflate(layoutInflater, viewGroup, false))
                    }
                }
                
            }
        }

        val results = viewModel.results
        results.observe(viewLifecycleOwner, Observer<JSONArray?> { s ->
            if (s != null) {
                // Rebinding every row includes the header, where queryApplied keeps the typed
                // query from being reset.
                this.binding.list.adapter?.notifyDataSetChanged()

                val length = viewModel.results.value!!.length()
                // For example, 7 results give the title 한자 찾기 (7).
                this.binding.collapsingToolbarLayout.title = "한자 찾기 (" + length + ")"
            } else {
                this.binding.collapsingToolbarLayout.title = "한자 찾기"
            }
        })
        return binding.getRoot()
    }
}
