/*
 * Fetches the grade list from the server and exposes it as LiveData for HomeFragment.
 * requestGradeList posts the request, attaching a Firebase ID token when a user is signed in and
 * the token fetch succeeds, and otherwise posting only the org field. The ViewModel is itself the
 * APICallback, so onCallback receives the response and publishes its result.list array, or null,
 * to gradeData.
 */
package com.ixrotix.hanja.ui.home

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.google.firebase.auth.FirebaseAuth
import com.ixrotix.hanja.HanjaApplication
import kr.peldezo.base.android.rest.APICallback
import kr.peldezo.base.android.rest.APIRequest
import org.json.JSONArray
import org.json.JSONObject

class HomeViewModel : ViewModel(), APICallback {
    /**
     * Only this class writes the list, while observers see it through the read-only gradeData.
     */
    private val _gradeData = MutableLiveData<JSONArray>()

    val gradeData: LiveData<JSONArray> = _gradeData

    fun requestGradeList(context: Context) {
        if (FirebaseAuth.getInstance().currentUser != null) {
            // needFirebaseTokenRefresh decides whether getIdToken forces a refresh, and a
            // successful fetch records the time through saveFirebaseTokenTime.
            FirebaseAuth.getInstance().currentUser!!.getIdToken(
                HanjaApplication.needFirebaseTokenRefresh(context)
            ).addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    HanjaApplication.saveFirebaseTokenTime(context)
                    APIRequest()
                        .requestPost(
                            "https://hanja-api.example/hanja/api/v1/grade/gradeList",
                            JSONObject()
                                .put("org", "1")
                                .put("id_token", task.result!!.token), null, this
                        )
                } else {
                    // A failed token fetch still requests the list, only without id_token.
                    APIRequest()
                        .requestPost(
                            "https://hanja-api.example/hanja/api/v1/grade/gradeList",
                            JSONObject()
                                .put("org", "1"), null, this
                        )
                }
            }
        } else {
            APIRequest()
                .requestPost(
                    "https://hanja-api.example/hanja/api/v1/grade/gradeList",
                    JSONObject()
                        .put("org", "1"), null, this
                )
        }
    }

    override fun onCallback(responseData: APIRequest.ResponseData) {
        // Becomes null only when data is null, whereas a response lacking result or list throws
        // JSONException instead.
        _gradeData.value =
            responseData.data?.getJSONObject("result")?.getJSONArray("list")
    }
}
