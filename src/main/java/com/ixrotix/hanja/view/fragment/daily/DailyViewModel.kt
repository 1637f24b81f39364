package com.ixrotix.hanja.view.fragment.daily

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import kr.peldezo.base.android.rest.APICallback
import kr.peldezo.base.android.rest.APIRequest
import org.json.JSONArray

/**
 * The grade list (null when the request failed) and whether the notification permission was
 * refused.
 */
class DailyViewModel : ViewModel(), APICallback {
    val gradeList = MutableLiveData<JSONArray?>()
    val notificationPermissionDenied = MutableLiveData<Boolean>()

    override fun onCallback(responseData: APIRequest.ResponseData) {
        gradeList.value = responseData.data?.optJSONObject("result")?.optJSONArray("list")
    }
}
