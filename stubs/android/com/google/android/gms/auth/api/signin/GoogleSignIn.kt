// Stand-in for Google Sign-In (com.google.android.gms.auth.api.signin), not the real SDK: no UI or
// network; the account comes back in the sign-in activity's result Intent (see GoogleSignInAccount).
package com.google.android.gms.auth.api.signin

import android.content.Context
import android.content.Intent
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object GoogleSignIn {
    /** The account last read from a sign-in result; the Firebase Auth stand-in signs it in. */
    @Volatile
    internal var lastAccount: GoogleSignInAccount? = null

    @JvmStatic
    fun getClient(context: Context, options: GoogleSignInOptions) = GoogleSignInClient()

    /** Fails with status 12501 (SIGN_IN_CANCELLED) when the Intent carries no account. */
    @JvmStatic
    fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> {
        val account = GoogleSignInAccount.fromIntent(data) ?: return Tasks.forException(ApiException(Status(12501)))
        lastAccount = account
        return Tasks.forResult(account)
    }
}

class GoogleSignInClient internal constructor() {
    val signInIntent: Intent
        get() = Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN")

    fun signOut(): Task<Void?> {
        GoogleSignIn.lastAccount = null
        return Tasks.forResult(null)
    }
}

class GoogleSignInOptions private constructor() {

    class Builder(options: GoogleSignInOptions) {
        fun requestEmail() = this

        fun requestIdToken(serverClientId: String) = this

        fun requestProfile() = this

        fun build() = GoogleSignInOptions()
    }

    companion object {
        @JvmField
        val DEFAULT_SIGN_IN = GoogleSignInOptions()
    }
}
