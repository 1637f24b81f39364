package com.ixrotix.hanja.view.fragment.search

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import kr.peldezo.base.android.rest.APICallback
import kr.peldezo.base.android.rest.APIRequest
import org.json.JSONArray

/**
 * The typed query and the search results for it.
 */
class SearchViewModel : ViewModel(), APICallback {
    val query = MutableLiveData("")
    val results = MutableLiveData<JSONArray?>()

    override fun onCallback(responseData: APIRequest.ResponseData) {
        // A reply for an older query may arrive after a newer one; only the current query's counts.
        if (responseData.params?.optString("keyword") != query.value) return
        responseData.data?.optJSONObject("result")?.optJSONArray("list")?.let { results.value = it }
    }
}
