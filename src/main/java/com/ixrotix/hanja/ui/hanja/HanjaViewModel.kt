/*
 * Holds a list of hanja entries and the selected position as LiveData for the UI to observe. The
 * list comes from the list or search endpoint, a stored daily set, or an array passed in. Both
 * endpoints report back through onCallback, which may shuffle the list and then re-emits the
 * index. prev and next move the index within the list's bounds, and requestRemember posts one
 * entry's checked state. Data should be loaded before getHanjaItem is called, since it returns
 * null until then.
 */
package com.ixrotix.hanja.ui.hanja

import android.content.Context
import android.widget.Toast

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.google.firebase.auth.FirebaseAuth

import com.ixrotix.base.util.PPreferences
import com.ixrotix.hanja.HanjaApplication

import kr.peldezo.base.android.shuffled
import kr.peldezo.base.android.rest.APICallback
import kr.peldezo.base.android.rest.APIRequest

import org.json.JSONArray
import org.json.JSONObject

/**
 * Implements APICallback itself so list and search requests can pass this and share one response
 * handler.
 */
class HanjaViewModel : ViewModel(), APICallback {
    var bookmarkItem: JSONObject? = null

    private val _hanjaData = MutableLiveData<JSONArray>()
    val hanjaData: LiveData<JSONArray> = _hanjaData

    private val _index = MutableLiveData<Int>()
    val index: LiveData<Int> = _index

    fun requestHanjaList(context: Context, grade: String, isRemembered: Boolean, isShuffle: Boolean) {
        // The body is built before the token is known; id_token is added inside the listener only
        // when the token call succeeds.
        var data = JSONObject()
            .put("org", "1")
            .put("grade", grade)
            .put("is_remembered", isRemembered)
            .put("is_shuffle", isShuffle)

        // Signed-in users send their Firebase ID token along with the request
        if (FirebaseAuth.getInstance().currentUser != null) {
            var user = FirebaseAuth.getInstance().currentUser

            // The result of needFirebaseTokenRefresh is passed as the forceRefresh flag. If the
            // token call fails, the same request is still sent, just without id_token.
            user!!.getIdToken(HanjaApplication.needFirebaseTokenRefresh(context))
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        HanjaApplication.saveFirebaseTokenTime(context)

                        data.put("id_token", task.result!!.token)

                        APIRequest().requestPost("https://hanja-api.example/hanja/api/v1/hanja/hanjaList", data, apiCallback = this)
                    } else {
                        APIRequest().requestPost("https://hanja-api.example/hanja/api/v1/hanja/hanjaList", data, apiCallback = this)
                    }
                }
        } else {
            APIRequest().requestPost("https://hanja-api.example/hanja/api/v1/hanja/hanjaList", data, apiCallback = this)
        }
    }

    /**
     * Follows the same token pattern as requestHanjaList, with the keyword in place of the grade
     * and filter flags.
     */
    fun requestSearch(context: Context, keyword: String) {
        var data = JSONObject()
            .put("org", "1")
            .put("keyword", keyword)

        if (FirebaseAuth.getInstance().currentUser != null) {
            var user = FirebaseAuth.getInstance().currentUser

            user!!.getIdToken(HanjaApplication.needFirebaseTokenRefresh(context))
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        HanjaApplication.saveFirebaseTokenTime(context)

                        data.put("id_token", task.result!!.token)

                        APIRequest().requestPost("https://hanja-api.example/hanja/api/v1/hanja/search", data, apiCallback = this)
                    } else {
                        APIRequest().requestPost("https://hanja-api.example/hanja/api/v1/hanja/search", data, apiCallback = this)
                    }
                }
        } else {
            APIRequest().requestPost("https://hanja-api.example/hanja/api/v1/hanja/search", data, apiCallback = this)
        }
    }

    /**
     * Responses with null data are dropped and leave the current list and index as they are.
     */
    override fun onCallback(responseData: APIRequest.ResponseData) {
        if (responseData.data != null) {
            when(responseData.url) {
                "https://hanja-api.example/hanja/api/v1/hanja/hanjaList", "https://hanja-api.example/hanja/api/v1/hanja/search" -> {
                    // optJSONObject yields null when result is absent, which makes data null. But
                    // getJSONArray throws if result exists without a list key.
                    var data = responseData.data!!.optJSONObject("result")?.getJSONArray("list")

                    if (data != null) {
                        // Shuffles only when the params returned with the response hold is_shuffle
                        // true. This is the flag requestHanjaList sends; search never sends it.
                        if (responseData.params?.optBoolean("is_shuffle") == true) {
                            data = data.shuffled()
                        }
                    }

                    // May set null, which clears the list for observers.
                    _hanjaData.value = data

                    // Keeps the previous position across reloads, or starts at 0 the first time.
                    // Setting the index again notifies its observers even when the number has not
                    // changed.
                    if (index.value != null) {
                        selectHanjaItem(index.value!!)
                    } else {
                        selectHanjaItem(0)
                    }
                }
            }
        }
    }

    fun selectHanjaItem(index: Int) {
        _index.value = index
    }

    fun getHanjaItem(index: Int): JSONObject? {
        // Returns null only when no list is loaded. An index outside the array makes getJSONObject
        // throw.
        return hanjaData.value?.getJSONObject(index)
    }

    fun prev(context: Context) {
        // Does nothing until an index has been set.
        if (index.value != null) {
            if (index.value == 0) {
               Toast.makeText(context, "처음 입니다.", Toast.LENGTH_SHORT).show()
            } else {
                selectHanjaItem(index.value!! - 1)
            }
        }
    }

    fun next(context: Context) {
        if (index.value != null) {
            // With 10 items and index 9, 9 + 1 > 9 shows the last-item toast. With no list, the
            // bound is -1, so every index stops here.
            if (index.value!! + 1 > (hanjaData.value?.length() ?: 0) - 1) {
                Toast.makeText(context, "마지막 입니다.", Toast.LENGTH_SHORT).show()
            } else {
                selectHanjaItem(index.value!! + 1)
            }
        }
    }

    fun requestRemember(context: Context, item: JSONObject, isChecked: Boolean) {
        // Assumes a signed-in user, because of the !! that follows.
        var user = FirebaseAuth.getInstance().currentUser

        user!!.getIdToken(HanjaApplication.needFirebaseTokenRefresh(context))
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    HanjaApplication.saveFirebaseTokenTime(context)

                    var params = JSONObject()
                        .put("hanja", item.getString("hanja"))
                        .put("org", "1")
                        .put("is_checked", isChecked)
                        .put("id_token", task.result!!.token)

                    APIRequest().requestPost("https://hanja-api.example/hanja/api/v1/remember/check", params,
                        apiCallback = object : APICallback {
                            override fun onCallback(responseData: APIRequest.ResponseData) {
                                // getString throws if the response has no status key.
                                if (responseData.data == null || responseData.data!!.getString("status") != "success") {
                                    // Re-select the current item so the UI reverts the checked state
                                    Toast.makeText(context, "저장을 실패하였습니다.", Toast.LENGTH_SHORT).show()
                                    // On a failed save the index is set again, so observers redraw
                                    // the item with its old checked state.
                                    selectHanjaItem(index.value!!)
                                } else {
                                    // Updates the item in place, so the array held in hanjaData
                                    // shows the new state without a reload.
                                    item.put("is_checked", isChecked)
                                }
                            }
                        })
                } else {
                    Toast.makeText(context, "저장을 실패하였습니다.", Toast.LENGTH_SHORT).show()
                    selectHanjaItem(index.value!!)
                }
            }
    }

    fun dailyHanja(context: Context) {
        // Expects a stored JSON object holding a list array. With nothing stored, the method
        // returns and leaves the current data as it is.
        var hanjaString = PPreferences.getString(context, "pref_daily_hanja_stored")

        if (hanjaString == null) {
            return
        }

        var hanjaJSON = JSONObject(hanjaString)

        _hanjaData.value = hanjaJSON.getJSONArray("list")
        selectHanjaItem(0)
    }

    /**
     * Replaces the list and always starts at the first entry, whatever the index was before.
     */
    fun setHanjaDataFromRememberData(hanjaArr: JSONArray) {
        _hanjaData.value = hanjaArr
        selectHanjaItem(0)
    }
}
