// Stand-in for the Firebase Auth SDK's credentials and providers (com.google.firebase.auth), not the real ones.
package com.google.firebase.auth

/**
 * Builds sign-in credentials and providers; unlike Firebase, the access token and scopes are
 * dropped.
 */
class AuthCredential internal constructor(val provider: String, internal val idToken: String?)

object GoogleAuthProvider {
    const val PROVIDER_ID = "google.com"

    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?) = AuthCredential(PROVIDER_ID, idToken)
}

class OAuthProvider private constructor(val providerId: String) {

    class Builder internal constructor(private val providerId: String) {
        fun setScopes(scopes: List<String>) = this

        fun build() = OAuthProvider(providerId)
    }

    companion object {
        @JvmStatic
        fun newBuilder(providerId: String) = Builder(providerId)
    }
}
