package com.ixrotix.hanja.view.fragment.home

import android.content.Context
import android.widget.Toast
import com.ixrotix.hanja.ui.home.HomeViewModel
import kr.peldezo.base.android.rest.APICallback
import kr.peldezo.base.android.rest.APIRequest

/**
 * Hands a successful grade list response to homeViewModel; a failed request shows a toast.
 */
class GradeListCallback(private val context: Context, private val homeViewModel: HomeViewModel) : APICallback {
    override fun onCallback(responseData: APIRequest.ResponseData) {
        if (responseData.isSuccess) {
            homeViewModel.onCallback(responseData)
        } else {
            Toast.makeText(context, "한자 정보를 가져오는데 실패하였습니다.", Toast.LENGTH_LONG).show()
        }
    }
}
