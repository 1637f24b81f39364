package com.ixrotix.hanja.api

/**
 * Receives the result of a hanja save call.
 */
interface ApiCallback {
    fun onHanjaSaved(result: ApiClient.ApiResult)
}
