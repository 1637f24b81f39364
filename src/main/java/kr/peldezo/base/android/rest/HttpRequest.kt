/*
 * Performs blocking HttpURLConnection requests, plus a thread-based asynchronous wrapper around
 * them, and hands back an HttpResponse instead of throwing. requestSync configures the connection,
 * writes any POST body and reads the response as text. On failure it tries the error stream so
 * that error-status bodies still reach the caller, and otherwise returns only the exception.
 * timeoutMillis is shared mutable state, read at each connection for both the connect and read
 * timeouts.
 */
package kr.peldezo.base.android.rest

import android.os.Handler
import android.os.Looper
import kr.peldezo.base.android.logger
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

object HttpRequest {
    var timeoutMillis = 10000

    fun request(method: String, url: String, params: String?, headerMap: Map<String, String?>?, charset: String = "UTF-8", callback: (HttpResponse) -> Unit) {
        // Each call starts a new thread for the blocking request, then posts the result to the
        // main looper so the callback runs on the UI thread.
        Thread {
            val response = requestSync(method, url, params, headerMap, charset)

            Handler(Looper.getMainLooper()).post {
                callback(response)
            }
        }.start()
    }

    fun requestSync(method: String, url: String, params: String?, headerMap: Map<String, String?>?, charset: String = "UTF-8"): HttpResponse {
        var urlConnection: HttpURLConnection? = null
        try {
            // System property hanja.api.base (e.g. http://127.0.0.1:18080) redirects every request
            // to that scheme/host/port, keeping the path and query; url itself stays as written.
            val target = System.getProperty("hanja.api.base")?.let { URL(URL(it), URL(url).file) } ?: URL(url)
            urlConnection = (target.openConnection() as HttpURLConnection).apply {
                requestMethod = method
                connectTimeout = timeoutMillis
                readTimeout = timeoutMillis

                this@HttpRequest.logger.debug("URL ::: $url")
                this@HttpRequest.logger.debug("METHOD ::: $requestMethod")
                this@HttpRequest.logger.debug("PARAMS ::: $params")

                // Supplied headers replace the default: with a non-null map, Content-Type is set
                // only if the map itself contains it.
                if (headerMap != null) {
                    for (key in headerMap.keys) {
                        setRequestProperty(key, headerMap[key])
                    }
                } else {
                    setRequestProperty("Content-Type", "application/json")
                }
                setRequestProperty("cache-control", "no-cache, no-store, must-revalidate")

                // doOutput has to be set before connect so that the output stream can be opened
                // for the body.
                if ("POST" == method) {
                    doOutput = true
                }
            }

            urlConnection.connect()

            if ("POST" == method) {
                val out = urlConnection.outputStream
                // A POST with null params still opens the output stream but writes nothing.
                if (params != null) {
                    val writer = BufferedWriter(OutputStreamWriter(out, charset))
                    writer.write(params)
                    writer.flush()
                    writer.close()
                }
            }

            logger.debug("RESPONSE CODE ::: ${urlConnection.responseCode}")

            // For error status codes, reading the input stream throws, which sends control to the
            // catch block below.
            val inputStream = urlConnection.inputStream
            val reader = BufferedReader(InputStreamReader(inputStream, charset))
            // strip the byte order mark
            val responseString = reader.readText().replace("\uFEFF", "")

            logger.debug("RESPONSE ::: $responseString")

            // The url logged and returned is the argument, not the redirected target.
            return HttpResponse(
                    url,
                    params,
                    urlConnection.responseCode,
                    responseString
            )
        } catch (e: Exception) {
            e.printStackTrace()

            if (urlConnection != null) {
                try {
                    // responseCode itself throws when no response arrived. Either that or a null
                    // errorStream falls through to a result with no code and no body.
                    logger.debug("RESPONSE CODE ::: ${urlConnection.responseCode}")
                    val errorStream = urlConnection.errorStream
                    if (errorStream != null) {
                        val reader = BufferedReader(InputStreamReader(errorStream, charset))
                        val responseString = reader.readText().replace("\uFEFF", "")

                        logger.debug("RESPONSE ::: $responseString")

                        return HttpResponse(
                                url,
                                params,
                                urlConnection.responseCode,
                                responseString,
                                e
                        )
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            return HttpResponse(
                    url,
                    params,
                    null,
                    null,
                    e
            )
        } finally {
            // disconnect runs on every path, after the return value has been built.
            urlConnection?.disconnect()
        }
    }

    class HttpResponse(val url: String, val requestBody: String?, val responseCode: Int?, val responseBody: String?, val error: Exception? = null)
}
