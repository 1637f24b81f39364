// Stand-in for the Naver login SDK's profile data (com.navercorp.nid.profile.data), not the real one.
package com.navercorp.nid.profile.data

class NidProfileResponse(val profile: NidProfile?)

data class NidProfile(val id: String?, val nickname: String?)
