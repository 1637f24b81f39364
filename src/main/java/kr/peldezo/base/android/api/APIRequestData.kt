package kr.peldezo.base.android.api

import kr.peldezo.base.android.Exclude

/**
 * Body of a BaseAPIRequest. path is appended to baseUrl and left out of the JSON; subclasses add
 * the fields sent.
 */
open class APIRequestData(@Exclude val path: String)
