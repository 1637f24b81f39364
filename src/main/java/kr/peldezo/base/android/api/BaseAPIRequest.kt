/*
 * Sends each APIRequestData as a JSON POST to baseUrl plus the data's path, using the subclass's
 * headers. It also offers a suspending variant that waits for the callback's result through a
 * CompletableDeferred.
 */
package kr.peldezo.base.android.api

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.cancel
import kr.peldezo.base.android.rest.APICallback
import kr.peldezo.base.android.rest.APIRequest
import kr.peldezo.base.android.toJson
import org.json.JSONObject

abstract class BaseAPIRequest {
    abstract val baseUrl: String
    abstract val headerMap: Map<String, String>?

    fun request(data: APIRequestData, callback: APICallback) {
        APIRequest()
                .requestPost(
                        baseUrl + data.path,
                        JSONObject(
                                data.toJson()
                        ),
                        headerMap,
                        callback
                )
    }

    suspend fun requestSync(data: APIRequestData): APIRequest.ResponseData {
        val deferred = CompletableDeferred<APIRequest.ResponseData>()

        request(data) {
            if (it.isSuccess) {
                deferred.complete(it)
            } else {
                // A failed response cancels the deferred with its status, or with a fixed fallback
                // message when status is null, so await throws a CancellationException instead of
                // returning.
                deferred.cancel(it.status ?: "네트워크 연결이 원활하지 않습니다.")
            }
        }

        return deferred.await()
    }
}
