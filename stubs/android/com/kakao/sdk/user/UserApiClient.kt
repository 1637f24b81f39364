// Stand-in for the Kakao SDK (com.kakao.sdk.user.UserApiClient), not the real one: no KakaoTalk and
// no network. Callbacks are answered at once; KakaoTalk login answers NotSupported (not installed)
// and Kakao account login signs in the fixed stand-in account `standInUser`.
package com.kakao.sdk.user

import android.content.Context
import com.kakao.sdk.auth.model.OAuthToken
import com.kakao.sdk.common.model.ClientError
import com.kakao.sdk.common.model.ClientErrorCause
import com.kakao.sdk.user.model.Account
import com.kakao.sdk.user.model.Profile
import com.kakao.sdk.user.model.User

class UserApiClient private constructor() {
    /** What `me` answers once signed in; a test may set another. */
    var standInUser = User(1234567890L, Account("kakao-user@example.com", Profile("Kakao User", null)))

    private var token: OAuthToken? = null

    fun logout(callback: (error: Throwable?) -> Unit) {
        token = null
        callback(null)
    }

    fun loginWithKakaoTalk(context: Context, callback: (token: OAuthToken?, error: Throwable?) -> Unit) {
        callback(null, ClientError(ClientErrorCause.NotSupported, "KakaoTalk is not installed"))
    }

    fun loginWithKakaoAccount(context: Context, callback: (token: OAuthToken?, error: Throwable?) -> Unit) {
        val signedIn = OAuthToken("kakao-access-token:${standInUser.id}")
        token = signedIn
        callback(signedIn, null)
    }

    fun me(callback: (user: User?, error: Throwable?) -> Unit) {
        if (token == null) callback(null, IllegalStateException("not logged in")) else callback(standInUser, null)
    }

    companion object {
        @JvmStatic
        val instance = UserApiClient()
    }
}
