package com.ixrotix.hanja.api

import android.content.Context
import com.ixrotix.hanja.HanjaApplication
import kr.peldezo.base.android.rest.APICallback
import kr.peldezo.base.android.rest.APIRequest
import org.json.JSONObject

/**
 * Posts JSON to the API with the saved access token, if there is one.
 */
class ApiClient(private val context: Context) {

    data class ApiResult(val url: String, val data: JSONObject?)

    fun post(url: String, params: JSONObject, callback: APICallback) {
        val accessToken = HanjaApplication.AuthHelper.getAccessToken(context)
        // A headerMap replaces HttpRequest's default Content-Type, so it is given here again.
        val headerMap = if (accessToken.isNullOrEmpty()) null
            else mapOf("Content-Type" to "application/json", "Authorization" to "Bearer $accessToken")
        APIRequest().requestPost(url, params, headerMap, callback)
    }
}
