// Stand-in for the Kakao SDK (com.kakao.sdk.auth.model), not the real one.
package com.kakao.sdk.auth.model

class OAuthToken(val accessToken: String)
