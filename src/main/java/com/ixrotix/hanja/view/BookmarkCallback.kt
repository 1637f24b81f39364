package com.ixrotix.hanja.view

import android.app.Activity
import android.widget.Toast
import com.ixrotix.base.util.PPreferences
import kr.peldezo.base.android.rest.APICallback
import kr.peldezo.base.android.rest.APIRequest
import org.json.JSONObject

/**
 * A failed registration is kept in "pref_hanja_bookmark", and the bookmarks screen sends it again
 * when it opens.
 */
class BookmarkCallback(private val activity: Activity) : APICallback {
    override fun onCallback(responseData: APIRequest.ResponseData) {
        if (responseData.isSuccess) {
            Toast.makeText(activity, "책갈피에 추가되었습니다.", Toast.LENGTH_SHORT).show()
        } else {
            val params = responseData.params ?: return
            PPreferences.putString(
                activity, "pref_hanja_bookmark",
                JSONObject().put("index", params.optInt("index")).put("hanja", params.optString("hanja")).toString()
            )
        }
    }
}
