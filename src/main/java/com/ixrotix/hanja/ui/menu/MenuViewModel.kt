/*
 * Fetches the signed-in user's profile from the server and exposes it to MenuFragment as LiveData.
 * requestUserInfo gets a Firebase ID token and posts it to the user info endpoint, with this
 * object as the callback. onCallback then stores the response's result object in userInfo.
 */
package com.ixrotix.hanja.ui.menu

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.google.firebase.auth.FirebaseAuth
import com.ixrotix.hanja.HanjaApplication
import kr.peldezo.base.android.rest.APICallback
import kr.peldezo.base.android.rest.APIRequest
import org.json.JSONObject

class MenuViewModel : ViewModel() , APICallback {

    private val _userInfo = MutableLiveData<JSONObject>()

    val userInfo: LiveData<JSONObject> = _userInfo


    fun requestUserInfo(context: Context) {
        // Requires a signed-in user, because the !! throws otherwise; callers check currentUser
        // first, as checkLogin does.
        val user = FirebaseAuth.getInstance().currentUser!!
        // needFirebaseTokenRefresh decides whether Firebase must fetch a new token or may return a
        // cached one. A failed task is dropped without touching userInfo.
        user.getIdToken(HanjaApplication.needFirebaseTokenRefresh(context))
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    HanjaApplication.saveFirebaseTokenTime(context)
                    val request = APIRequest()
                    request.requestPost(
                        "https://app.example/hanja/api/v1/user/userInfo",
                        JSONObject().put("id_token", task.result!!.token),
                        null,
                        this
                    )
                }
            }
    }

    override fun onCallback(responseData: APIRequest.ResponseData) {
        val data = responseData.data
        if (data != null) {
            // Responses for other URLs, or without data, are ignored and leave userInfo unchanged.
            if (responseData.url == "https://app.example/hanja/api/v1/user/userInfo") {
                _userInfo.value = data.getJSONObject("result")
            }
        }
    }
}
