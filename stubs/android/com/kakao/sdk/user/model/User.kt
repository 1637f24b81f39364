// Stand-in for the Kakao SDK's user model (com.kakao.sdk.user.model), not the real one.
package com.kakao.sdk.user.model

class User(val id: Long, val kakaoAccount: Account?)

class Account(val email: String?, val profile: Profile?)

class Profile(val nickname: String?, val thumbnailImageUrl: String?)
