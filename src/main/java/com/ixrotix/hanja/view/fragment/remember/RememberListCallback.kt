/*
 * Takes the remember-list reply and publishes its result.list to rememberViewModel.rememberList,
 * whose observers redraw the list.
 */
package com.ixrotix.hanja.view.fragment.remember

import android.content.Context
import android.widget.Toast
import kr.peldezo.base.android.rest.APICallback
import kr.peldezo.base.android.rest.APIRequest
import kr.peldezo.base.android.shuffled

/**
 * Puts the remember list reply into rememberViewModel, shuffled for sort "3"; a failed request
 * shows a toast.
 */
class RememberListCallback(private val context: Context, private val rememberViewModel: RememberViewModel) : APICallback {
    override fun onCallback(responseData: APIRequest.ResponseData) {
        val list = responseData.data?.optJSONObject("result")?.optJSONArray("list")
        // A missing level (no data, no result or no list) counts as a failure, and the LiveData
        // keeps its previous list.
        if (list == null) {
            Toast.makeText(context, "한자 정보를 가져오는데 실패하였습니다.", Toast.LENGTH_LONG).show()
            return
        }
        // selectedSort is read when the reply arrives. Sort "3" shuffles the received order; any
        // other sort keeps the server's order.
        rememberViewModel.rememberList.value = if (rememberViewModel.selectedSort == "3") list.shuffled() else list
    }
}
