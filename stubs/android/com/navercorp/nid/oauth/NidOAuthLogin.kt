// Stand-in for the Naver login SDK (com.navercorp.nid.oauth), not the real one: the profile call
// answers the fixed stand-in profile when signed in, and HTTP 401 otherwise.
package com.navercorp.nid.oauth

import com.navercorp.nid.NaverIdLoginSDK
import com.navercorp.nid.profile.NidProfileCallback
import com.navercorp.nid.profile.data.NidProfile
import com.navercorp.nid.profile.data.NidProfileResponse

class NidOAuthLogin {
    fun callProfileApi(callback: NidProfileCallback<NidProfileResponse>) {
        if (NaverIdLoginSDK.loggedIn) callback.onSuccess(NidProfileResponse(standInProfile))
        else callback.onFailure(401, "not logged in")
    }

    companion object {
        /** What the profile call answers; a test may set another. */
        @JvmStatic
        var standInProfile = NidProfile("naver-user", "Naver User")
    }
}

interface OAuthLoginCallback {
    fun onSuccess()

    fun onFailure(httpStatus: Int, message: String)

    fun onError(errorCode: Int, message: String)
}
