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

    fun requestSearch(keyword: String) {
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
        _searchData.value = JSONArray()
    }

    override fun onCallback(responseData: APIRequest.ResponseData) {
        if (responseData.data != null && responseData.url == "https://api.example/hanja/api/v1/hanja/search") {
            val response = responseData.data!!
            // getJSONObject throws if "result" or "list" is absent.
            _searchData.value = response.getJSONObject("result")?.getJSONArray("list")
        }
    }
}
