/*
 * Fetches a grade list and a daily set of hanja entries by POSTing JSON bodies, and publishes the
 * "list" array of each response as LiveData. This object is the callback for every request, so
 * onCallback sorts responses by exact URL into the matching LiveData. The daily request adds an ID
 * token when a user is signed in, and sends without it otherwise.
 */
package com.ixrotix.hanja.ui.daily

import android.content.Context

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.google.firebase.auth.FirebaseAuth
import com.ixrotix.hanja.HanjaApplication

import kr.peldezo.base.android.rest.APICallback
import kr.peldezo.base.android.rest.APIRequest

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class DailyViewModel : ViewModel(), APICallback {

    val _dailyData = MutableLiveData<JSONArray>()
    val dailyData: LiveData<JSONArray> = _dailyData
    private val _gradeData = MutableLiveData<JSONArray>()
    val gradeData: LiveData<JSONArray> = _gradeData

    fun requestGradeList() {
        val requestBody = JSONObject().put("org", "1")
        APIRequest().requestPost("https://api.example/hanja/api/v1/grade/gradeList", requestBody, null, this)
    }

    @Throws(JSONException::class)
    fun requestDailyData(context: Context, gradeStart: String, gradeEnd: String, count: Int, isRemembered: Boolean) {
        val requestBody = JSONObject().put("org", "1").put("grade_start", gradeStart).put("grade_end", gradeEnd).put("hanja_count", count).put("is_remembered", isRemembered)
        if (FirebaseAuth.getInstance().currentUser != null) {
            // Getting the token is asynchronous, so the daily request is only sent once this
            // listener runs, after requestDailyData has already returned. The force-refresh flag
            // comes from the application.
            FirebaseAuth.getInstance().currentUser!!.getIdToken(HanjaApplication.needFirebaseTokenRefresh(context)).addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    // The token time is saved only when the token was actually obtained.
                    HanjaApplication.saveFirebaseTokenTime(context)
                    // put changes requestBody itself and returns it, so the body sent is the same
                    // object with id_token added.
                    APIRequest().requestPost("https://api.example/hanja/api/v1/daily/daily", requestBody.put("id_token", task.result!!.token), null, this)
                } else {
                    // Fall back to an anonymous request when the token can't be fetched
                    APIRequest().requestPost("https://api.example/hanja/api/v1/daily/daily", requestBody, null, this)
                }
            }
        }
        else {
            APIRequest().requestPost("https://api.example/hanja/api/v1/daily/daily", requestBody, null, this)
        }
    }

    /**
     * A response with null data is dropped, so observers keep their last value. Any URL other than
     * the two request URLs is ignored.
     */
    override fun onCallback(responseData: APIRequest.ResponseData) {
        val data = responseData.data
        if (data != null) {
            if (responseData.url == "https://api.example/hanja/api/v1/daily/daily") {
                // If "result" or "list" is missing, observers receive null rather than an empty
                // array.
                _dailyData.value = data.optJSONObject("result")?.optJSONArray("list")
            }
            else if (responseData.url == "https://api.example/hanja/api/v1/grade/gradeList") {
                _gradeData.value = data.optJSONObject("result")?.optJSONArray("list")
            }
        }
    }
}
