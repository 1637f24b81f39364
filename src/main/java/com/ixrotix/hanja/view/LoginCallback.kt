package com.ixrotix.hanja.view

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kr.peldezo.base.android.rest.APICallback
import kr.peldezo.base.android.rest.APIRequest
import org.json.JSONObject

/**
 * Resumes the continuation once with the response's "result" object, or with null when the login
 * failed.
 */
class LoginCallback(private val continuation: Continuation<JSONObject?>) : APICallback {
    private var resumed = false

    override fun onCallback(responseData: APIRequest.ResponseData) {
        if (resumed) return
        resumed = true
        continuation.resume(if (responseData.isSuccess) responseData.data?.optJSONObject("result") else null)
    }
}
