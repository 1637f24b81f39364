/*
 * Starts a local HTTP server before each test and checks how APIRequest and BaseAPIRequest send
 * requests and turn replies into response data. Callbacks are posted to the main thread, so call
 * and idleUntil keep idling the Robolectric main looper until a result arrives. The server picks
 * its reply by path: /echo returns the method and body it got, /res-cd and /array fixed bodies,
 * any other path a 500.
 */
package kr.peldezo.base.android.rest

import android.os.Looper
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.ServerSocket
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kr.peldezo.base.android.api.APIRequestData
import kr.peldezo.base.android.api.BaseAPIRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HttpClientTest {
    private lateinit var server: HttpServer
    private lateinit var base: String

    @Before
    fun startServer() {
        // Port 0 lets the system choose a free port; the real one is read back into base after
        // start.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8).ifEmpty { "null" }
            val (code, reply) = when (exchange.requestURI.path) {
                "/echo" -> 200 to """{"status":"success","method":"${exchange.requestMethod}","body":$body}"""
                "/res-cd" -> 200 to """{"RES_CD":"000","RES_MSG":"done","status":"fail"}"""
                "/array" -> 200 to "[1,2]"
                else -> 500 to """{"status":"fail","errorMessage":"broken"}"""
            }
            val bytes = reply.toByteArray()
            // The length sent is the byte count written, keeping the response framing exact.
            exchange.sendResponseHeaders(code, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        base = "http://127.0.0.1:${server.address.port}"
    }

    @After
    fun stopServer() {
        // Cleared so the redirect set by one test cannot reach the next.
        System.clearProperty("hanja.api.base")
        server.stop(0)
    }

    /**
     * Polls for up to 10 seconds, idling the main looper each round so posted callbacks run; on
     * timeout it returns quietly and the caller's result!! then throws.
     */
    private fun idleUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    private fun call(block: (APICallback) -> Unit): APIRequest.ResponseData {
        var result: APIRequest.ResponseData? = null
        block { result = it }
        idleUntil { result != null }
        return result!!
    }

    @Test
    fun postSendsJsonBodyAndAnswersOnTheMainThread() {
        var mainThread = false
        val response = call { callback ->
            APIRequest("tag").requestPost("$base/echo", JSONObject().put("grade", "8"), null) {
                // Records whether the callback ran on the main thread's looper.
                mainThread = Looper.myLooper() == Looper.getMainLooper()
                callback.onCallback(it)
            }
        }
        assertTrue(mainThread)
        assertTrue(response.isSuccess)
        assertEquals("POST", response.data!!.getString("method"))
        assertEquals("8", response.data!!.getJSONObject("body").getString("grade"))
        assertEquals("8", response.params!!.getString("grade"))
        assertEquals("tag", response.tag)
        assertEquals("$base/echo", response.url)
    }

    @Test
    fun getSendsNoBody() {
        val response = call { APIRequest().requestGet("$base/echo", null, it) }
        assertEquals("GET", response.data!!.getString("method"))
        assertTrue(response.data!!.isNull("body"))
        assertNull(response.params)
    }

    @Test
    fun resCdIsReadBeforeStatus() {
        // RES_CD 000 decides the status ahead of the fail in status, and RES_MSG fills
        // errorMessage.
        val response = call { APIRequest().requestPost("$base/res-cd", JSONObject(), null, it) }
        assertEquals("000", response.status)
        assertEquals("done", response.errorMessage)
        assertTrue(response.isSuccess)
    }

    @Test
    fun arrayBodyHasNoStatus() {
        val response = call { APIRequest().requestGet("$base/array", null, it) }
        assertEquals(2, response.arrData!!.length())
        assertNull(response.data)
        assertFalse(response.isSuccess)
    }

    @Test
    fun errorStatusKeepsItsBody() {
        // No route matches, so the server answers 500, yet the body's status and errorMessage are
        // still read, with error also set.
        val response = call { APIRequest().requestPost("$base/missing", JSONObject(), null, it) }
        assertEquals("fail", response.status)
        assertEquals("broken", response.errorMessage)
        assertNotNull(response.error)
        assertFalse(response.isSuccess)
    }

    @Test
    fun noServerGivesNoDataAndTheError() {
        // Binds and closes a socket to get a port nothing listens on, so the connection fails; the
        // sent params are still kept.
        val port = ServerSocket(0).use { it.localPort }
        val response = call { APIRequest().requestPost("http://127.0.0.1:$port/echo", JSONObject().put("a", 1), null, it) }
        assertNull(response.data)
        assertNull(response.status)
        assertNotNull(response.error)
        assertEquals(1, response.params!!.getInt("a"))
    }

    @Test
    fun apiBaseSettingRedirectsButKeepsTheWrittenUrl() {
        // The property sends the request to the local server's /echo while response.url keeps the
        // URL as written.
        System.setProperty("hanja.api.base", base)
        val response = call { APIRequest().requestPost("https://api.example/echo?x=1", JSONObject(), null, it) }
        assertTrue(response.isSuccess)
        assertEquals("https://api.example/echo?x=1", response.url)
    }

    class EchoRequest(val grade: String) : APIRequestData("echo")

    @OptIn(DelicateCoroutinesApi::class, ExperimentalCoroutinesApi::class)
    @Test
    fun requestSyncPostsTheDataWithoutItsPathAndFailsWithTheStatus() {
        /**
         * baseUrl ends in a slash; with the path echo the request reaches /echo.
         */
        val api = object : BaseAPIRequest() {
            override val baseUrl = "$base/"
            override val headerMap = mapOf("Content-Type" to "application/json")
        }
        /**
         * requestSync blocks, so it runs on the IO dispatcher while the test thread idles the main
         * looper.
         */
        val ok = GlobalScope.async(Dispatchers.IO) { api.requestSync(EchoRequest("7")) }
        idleUntil { ok.isCompleted }
        val body = ok.getCompleted().data!!.getJSONObject("body")
        assertEquals("7", body.getString("grade"))
        assertFalse(body.has("path"))

        /**
         * The 500 reply fails the Deferred; a failed job also reports isCancelled, and its
         * exception message is the reply's status.
         */
        val failed = GlobalScope.async(Dispatchers.IO) { api.requestSync(object : APIRequestData("missing") {}) }
        idleUntil { failed.isCompleted }
        assertTrue(failed.isCancelled)
        assertEquals("fail", failed.getCompletionExceptionOrNull()!!.message)
    }
}
