/*
 * Runs a search on every text change. The query is stored in the view model first, and then the
 * results are either emptied or a search request is posted with the view model as its callback.
 */
package com.ixrotix.hanja.view.fragment.search

import androidx.appcompat.widget.SearchView
import com.ixrotix.hanja.api.ApiClient
import org.json.JSONArray
import org.json.JSONObject

/**
 * Searches as the user types; an empty query, "_" or "/" clears the results.
 */
class SearchQueryListener(private val fragment: SearchFragment) : SearchView.OnQueryTextListener {
    override fun onQueryTextSubmit(query: String?): Boolean = false

    override fun onQueryTextChange(newText: String?): Boolean {
        val viewModel = fragment.viewModel
        // The query is stored before the request, so SearchViewModel can drop replies whose
        // keyword no longer matches the current text.
        viewModel.query.value = newText ?: ""
        if (newText.isNullOrEmpty() || newText == "_" || newText == "/") {
            viewModel.results.value = JSONArray()
        } else {
            ApiClient(fragment.requireContext()).post(
                "https://api.example/hanja/api/v1/hanja/search",
                JSONObject().put("org", "1").put("keyword", newText),
                viewModel
            )
        }
        // Returning false from both hooks leaves the SearchView's default handling in place.
        return false
    }
}
