package com.ixrotix.hanja.view.fragment.search

import android.view.View
import androidx.core.os.bundleOf
import androidx.navigation.fragment.findNavController
import com.ixrotix.hanja.R

/**
 * Opens the study screen on the search result at index, searching the same query again.
 */
class ItemClickListener(private val fragment: SearchFragment, private val index: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        fragment.findNavController().navigate(
            R.id.navigation_hanja,
            bundleOf("type" to "search", "keyword" to fragment.viewModel.query.value, "index" to index)
        )
    }
}
