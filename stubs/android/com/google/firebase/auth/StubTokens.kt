// Stand-in, not the real Firebase Auth SDK: the token formats shared by the Firebase Auth stand-in
// and the stub API server (a custom token names the uid to sign in, an id token names the caller).
package com.google.firebase.auth

object StubTokens {
    private const val CUSTOM = "custom-token:"
    private const val ID = "id-token:"

    @JvmStatic
    fun customToken(uid: String) = CUSTOM + uid

    /** The uid in a custom token, or null when it is no custom token. */
    @JvmStatic
    fun uidOfCustomToken(token: String?): String? = uidAfter(CUSTOM, token)

    @JvmStatic
    fun idToken(uid: String) = ID + uid

    /** The uid in an id token, or null when it is no id token. */
    @JvmStatic
    fun uidOfIdToken(token: String?): String? = uidAfter(ID, token)

    private fun uidAfter(prefix: String, token: String?): String? =
        if (token != null && token.startsWith(prefix) && token.length > prefix.length) token.substring(prefix.length) else null
}
