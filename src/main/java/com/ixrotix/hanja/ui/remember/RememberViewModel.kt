/*
 * Fetches a remember list for the chosen grade and sort and publishes it through LiveData.
 * requestRememberList first obtains a Firebase ID token, then posts the filters with that token
 * and names this view model as the callback; onCallback receives the reply and stores the list.
 * selectedGrade and selectedSort are read only when the token task completes, so they must be set
 * before then.
 */
package com.ixrotix.hanja.ui.remember

import android.content.Context

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.google.firebase.auth.FirebaseAuth
import com.ixrotix.hanja.HanjaApplication

import kr.peldezo.base.android.rest.APICallback
import kr.peldezo.base.android.rest.APIRequest
import kr.peldezo.base.android.shuffled

import org.json.JSONArray
import org.json.JSONObject

class RememberViewModel : ViewModel(), APICallback {
    private val _rememberData: MutableLiveData<JSONArray> = MutableLiveData<JSONArray>()
    val rememberData: LiveData<JSONArray> = _rememberData
    var gradeData = JSONArray()
    var selectedGrade = ""
    var selectedSort = ""

    fun requestRememberList(context: Context) {
        // A signed-in user is required; without one, the non-null assertion throws.
        val user = FirebaseAuth.getInstance().currentUser!!
        user.getIdToken(HanjaApplication.needFirebaseTokenRefresh(context)).addOnCompleteListener {
            if (it.isSuccessful) {
                HanjaApplication.saveFirebaseTokenTime(context)
                val request = APIRequest()
                request.requestPost("https://api.example/hanja/api/v1/remember/rememberList"
                    , JSONObject()
                        .put("org", "1")
                        .put("grade", selectedGrade)
                        .put("sort", selectedSort)
                        .put("id_token", it.result!!.token)
                    , null, this)
            }
        }
    }

    override fun onCallback(responseData: APIRequest.ResponseData) {
        if (responseData.data != null && responseData.url == "https://api.example/hanja/api/v1/remember/rememberList") {
            val response = responseData.data!!
            // Sort "3" publishes the list in shuffled order; when the reply has no list, the
            // LiveData value becomes null.
            _rememberData.value = if (response.optJSONObject("result")
                    ?.optJSONArray("list") != null && selectedSort == "3") response.optJSONObject("result")
                ?.optJSONArray("list")!!.shuffled() else response.optJSONObject("result")
                ?.optJSONArray("list")
        }
    }
}
