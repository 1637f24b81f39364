// Stand-in for Google Sign-In (com.google.android.gms.auth.api.signin), not the real SDK.
package com.google.android.gms.auth.api.signin

import android.content.Intent

/** The account the sign-in activity returns; it travels in the result Intent's extras. */
class GoogleSignInAccount(val id: String?, val displayName: String?, val idToken: String?) {

    /** The result Intent of the sign-in activity carrying this account (what a test hands back). */
    fun toIntent(): Intent = Intent().putExtra(EXTRA_ID, id).putExtra(EXTRA_DISPLAY_NAME, displayName).putExtra(EXTRA_ID_TOKEN, idToken)

    companion object {
        const val EXTRA_ID = "googleSignInAccount.id"
        const val EXTRA_DISPLAY_NAME = "googleSignInAccount.displayName"
        const val EXTRA_ID_TOKEN = "googleSignInAccount.idToken"

        internal fun fromIntent(intent: Intent?): GoogleSignInAccount? =
            if (intent == null || !intent.hasExtra(EXTRA_ID)) null
            else GoogleSignInAccount(intent.getStringExtra(EXTRA_ID), intent.getStringExtra(EXTRA_DISPLAY_NAME), intent.getStringExtra(EXTRA_ID_TOKEN))
    }
}
