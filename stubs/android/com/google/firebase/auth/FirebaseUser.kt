// Stand-in for the Firebase Auth SDK's user classes (com.google.firebase.auth), not the real ones.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseUser(val uid: String, val email: String?, val displayName: String?, val providerData: List<UserInfo>) {
    val phoneNumber: String?
        get() = null

    /** The id token names this user (see [StubTokens]), so the stub server knows who calls. */
    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> = Tasks.forResult(GetTokenResult(StubTokens.idToken(uid)))
}

class UserInfo(val providerId: String)

class GetTokenResult(val token: String?)
