/*
 * Wraps HttpRequest's asynchronous calls and turns each raw HttpResponse into a ResponseData,
 * which the APICallback receives on the main thread. A body starting with "[" is parsed as a
 * JSONArray and any other body as a JSONObject. Success is read from status fields inside an
 * object body.
 */
package kr.peldezo.base.android.rest

import org.json.JSONArray
import org.json.JSONObject

open class APIRequest(
    val tag: Any? = null
) {
    fun requestGet(url: String, headerMap: Map<String, String?>?, callback: APICallback?) {
        HttpRequest.request(
                "GET",
                url,
                null,
                headerMap
        ) {
            callback?.onCallback(createResponseData(null, it))
        }
    }

    fun requestPost(url: String, params: JSONObject, headerMap: Map<String, String?>? = null, apiCallback: APICallback?) {
        HttpRequest.request(
                "POST",
                url,
                params.toString(),
                headerMap
        ) {
            apiCallback?.onCallback(createResponseData(params, it))
        }
    }

    /**
     * As an inner class, each instance is tied to its APIRequest. At most one of data and arrData
     * is non-null, and both are null when the body was absent or could not be parsed.
     */
    inner class ResponseData(
            url: String,
            params: JSONObject?,
            tag: Any?,
            data: Any?,
            val error: Exception? = null
    ) {
        val url: String = url
        val params: JSONObject? = params
        val tag: Any? = tag
        val data: JSONObject? = when (data) {
            is JSONObject -> data
            else -> null
        }
        val arrData: JSONArray? = when (data) {
            is JSONArray -> data
            else -> null
        }
        val status: String?
        val errorMessage: String?

        init {
            if (this.data != null) {
                this.data.let {
                    // RES_CD wins over status when both keys exist, and RES_MSG likewise wins over
                    // errorMessage. An array body leaves both null, so isSuccess is false.
                    status = it.optString("RES_CD", null) ?: it.optString("status", null)
                    errorMessage = it.optString("RES_MSG", null) ?: it.optString("errorMessage", null)
                }
            } else {
                status = null
                errorMessage = null
            }
        }

        val isSuccess: Boolean
            get() = status == "000" || status == "success"
    }

    private fun createResponseData(params: JSONObject?, response: HttpRequest.HttpResponse): ResponseData {
        try {
            if (response.responseBody != null) {
                if (response.responseBody.startsWith("[")) {
                    return ResponseData(response.url, params, tag, JSONArray(response.responseBody), response.error)
                } else {
                    return ResponseData(response.url, params, tag, JSONObject(response.responseBody), response.error)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Reached for a missing body or a parse failure. Here params are rebuilt from the sent
        // request text rather than taken from the argument.
        return ResponseData(response.url, response.requestBody?.let { JSONObject(it) }, tag, null, response.error)
    }
}
