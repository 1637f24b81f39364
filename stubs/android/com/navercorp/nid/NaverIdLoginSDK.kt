// Stand-in for the Naver login SDK (com.navercorp.nid), not the real one: no UI and no network;
// authenticate succeeds at once and signs in the fixed stand-in profile (NidOAuthLogin.standInProfile).
package com.navercorp.nid

import android.content.Context
import com.navercorp.nid.oauth.OAuthLoginCallback

object NaverIdLoginSDK {
    @Volatile
    internal var loggedIn = false

    fun logout() {
        loggedIn = false
    }

    fun authenticate(context: Context, callback: OAuthLoginCallback) {
        loggedIn = true
        callback.onSuccess()
    }
}
