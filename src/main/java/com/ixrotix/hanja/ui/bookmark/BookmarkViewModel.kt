/*
 * Holds the bookmark list as LiveData and sends list and delete POSTs for this device, with every
 * reply handled by its own onCallback. Only replies from the list endpoint change the data. Delete
 * replies are ignored, because the fragment removes rows itself.
 */
package com.ixrotix.hanja.ui.bookmark

import android.content.Context

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.ixrotix.base.util.PCommonUtil

import kr.peldezo.base.android.rest.APICallback
import kr.peldezo.base.android.rest.APIRequest

import org.json.JSONArray
import org.json.JSONObject

class BookmarkViewModel : ViewModel(), APICallback {
    /**
     * Left public and mutable so the fragment can write back the array after a swipe.
     */
    val _bookmarkData = MutableLiveData<JSONArray>()
    val bookmarkData : LiveData<JSONArray> = _bookmarkData

    fun requestBookmarkList(context: Context) {
        APIRequest().also {
            val params = JSONObject()
                .put("org", "1")
                .put("uuid", PCommonUtil.getDeviceUUID(context).replace("-", ""))

            it.requestPost("https://hanja.example/hanja/api/v1/bookmark/list", params, null, this)
        }
    }

    fun requestBookmarkDelete(context: Context, bookmarkNo: String) {
        APIRequest().also {
            val params = JSONObject()
                .put("bookmark_no", bookmarkNo)
                .put("org", "1")
                .put("uuid", PCommonUtil.getDeviceUUID(context).replace("-", ""))

            it.requestPost("https://hanja.example/hanja/api/v1/bookmark/delete", params, null, this)
        }
    }

    override fun onCallback(responseData: APIRequest.ResponseData?) {
        // A null response or null data leaves the current list unchanged.
        responseData?.data?.also { json ->
            if (responseData.url == "https://hanja.example/hanja/api/v1/bookmark/list") {
                // If "result" or "list" is missing, the value becomes null, which the fragment
                // shows as the empty text.
                _bookmarkData.value = json.optJSONObject("result")?.optJSONArray("list")
            }
        }
    }
}
