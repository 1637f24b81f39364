// Stand-in for the Naver login SDK (com.navercorp.nid.profile), not the real one.
package com.navercorp.nid.profile

interface NidProfileCallback<T> {
    fun onSuccess(response: T)

    fun onFailure(httpStatus: Int, message: String)

    fun onError(errorCode: Int, message: String)
}
