package com.ixrotix.hanja.view.fragment.bookmark

import androidx.fragment.app.Fragment
import com.ixrotix.base.util.PPreferences
import com.ixrotix.hanja.view.fragment.remember.RememberFragment
import kr.peldezo.base.android.rest.APICallback
import kr.peldezo.base.android.rest.APIRequest

/**
 * Reply to the request a screen sends before loading its list, by action: 0 the saved bookmark's
 * registration (BookmarkFragment), 1 the grade list (RememberFragment).
 */
class GradeListCallback(private val fragment: Fragment, private val action: Int) : APICallback {
    override fun onCallback(responseData: APIRequest.ResponseData) {
        if (!fragment.isAdded) return
        when (action) {
            0 -> {
                // The saved bookmark is dropped once registered, so a failed one is sent again on
                // the next open; the list loads either way.
                if (responseData.isSuccess) {
                    PPreferences.putString(fragment.requireContext(), "pref_hanja_bookmark", null)
                }
                (fragment as BookmarkFragment).reloadBookmarks()
            }
            1 -> {
                // The remember list is loaded after the grades, whose names its title shows.
                val remember = fragment as RememberFragment
                remember.rememberViewModel.gradeList =
                    responseData.data?.optJSONObject("result")?.optJSONArray("list") ?: return
                remember.loadRememberList()
            }
        }
    }
}
