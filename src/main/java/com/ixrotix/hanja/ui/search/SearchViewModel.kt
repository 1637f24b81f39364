package com.ixrotix.hanja.ui.search

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import kr.peldezo.base.android.rest.APICallback
import kr.peldezo.base.android.rest.APIRequest

import org.json.JSONArray
import org.json.JSONObject

class SearchViewModel : ViewModel(), APICallback {
    private val _searchData: MutableLiveData<JSONArray> = MutableLiveData<JSONArray>()
    val searchData: LiveData<JSONArray> = _searchData
    // The keyword of the latest search, null after a reset. Replies for any other keyword are late.
    private var keyword: String? = null

    fun requestSearch(keyword: String) {
        this.keyword = keyword
        val request = APIRequest()
        request.requestPost("https://api.example/hanja/api/v1/hanja/search"
            , JSONObject()
                .put("org", "1")
                .put("keyword", keyword)
            , null, this)
    }

    /**
     * An empty array rather than null keeps the fragment's item count and title working.
     */
    fun dataReset() {
        keyword = null
        _searchData.value = JSONArray()
    }

    override fun onCallback(responseData: APIRequest.ResponseData) {
        if (responseData.data != null && responseData.url == "https://api.example/hanja/api/v1/hanja/search" && responseData.params?.optString("keyword") == keyword) {
            val response = responseData.data!!
            // A reply without "result" or "list" leaves the list as it is.
            response.optJSONObject("result")?.optJSONArray("list")?.let { _searchData.value = it }
        }
    }
}
