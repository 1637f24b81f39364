// Stand-in for the Firebase Auth SDK (com.google.firebase.auth), not the real one: no network,
// the signed-in user is kept in memory and every call answers with a completed Task.
package com.google.firebase.auth

import android.app.Activity
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseAuth private constructor() {

    // Kotlin callers use both `currentUser` and `getCurrentUser()`, as with the real (Java) class.
    val currentUser: FirebaseUser?
        @JvmName("currentUser") get() = user

    fun getCurrentUser(): FirebaseUser? = user

    /** No sign-in is ever left pending here. */
    val pendingAuthResult: Task<AuthResult>?
        get() = null

    /** A Google credential signs in the account that Google Sign-In handed out with that id token. */
    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> {
        val account = GoogleSignIn.lastAccount?.takeIf { credential.provider == GoogleAuthProvider.PROVIDER_ID && it.idToken == credential.idToken }
            ?: return Tasks.forException(IllegalArgumentException("The supplied auth credential is malformed or has expired."))
        return signIn(FirebaseUser(account.id ?: "google-user", null, account.displayName, listOf(UserInfo(GoogleAuthProvider.PROVIDER_ID))))
    }

    /** Signs in the uid named by the custom token (see [StubTokens]). */
    fun signInWithCustomToken(token: String): Task<AuthResult> {
        val uid = StubTokens.uidOfCustomToken(token)
            ?: return Tasks.forException(IllegalArgumentException("The custom token format is incorrect."))
        return signIn(FirebaseUser(uid, null, null, listOf(UserInfo("firebase"))))
    }

    /** No UI: signs in a fixed user of the provider, e.g. "apple-user" for "apple.com". */
    fun startActivityForSignInWithProvider(activity: Activity, provider: OAuthProvider): Task<AuthResult> {
        val uid = provider.providerId.substringBefore('.') + "-user"
        return signIn(FirebaseUser(uid, "$uid@example.com", null, listOf(UserInfo(provider.providerId))))
    }

    fun signOut() {
        user = null
    }

    private fun signIn(signedIn: FirebaseUser): Task<AuthResult> {
        user = signedIn
        return Tasks.forResult(AuthResult(signedIn))
    }

    companion object {
        private val instance = FirebaseAuth()

        @Volatile
        private var user: FirebaseUser? = null

        @JvmStatic
        fun getInstance() = instance
    }
}

class AuthResult(val user: FirebaseUser?)
