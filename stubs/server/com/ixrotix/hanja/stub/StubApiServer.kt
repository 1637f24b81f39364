// Stand-in server for local runs and tests: a small HTTP replacement for the app's REST API (not the real service).
package com.ixrotix.hanja.stub

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer

import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

/**
 * Answers POST /hanja/api/v1/<endpoint> with {"status":"success","result":{...}} or
 * {"status":"fail","errorMessage":"..."}, both as HTTP 200. Requests are handled one at a time.
 */
class StubApiServer private constructor(private val server: HttpServer, private val api: StubApi) {
    val port: Int get() = server.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port"

    fun stop() {
        server.stop(0)
    }

    private fun handle(exchange: HttpExchange) {
        val reply = try {
            val path = exchange.requestURI.path
            if (exchange.requestMethod != "POST" || !path.startsWith(PREFIX)) {
                throw ApiFail("not found: ${exchange.requestMethod} $path")
            }
            val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val req = if (body.isBlank()) JsonObject() else JsonParser.parseString(body).asJsonObject
            JsonObject().apply {
                addProperty("status", "success")
                add("result", api.handle(path.removePrefix(PREFIX), req))
            }
        } catch (e: Exception) {
            JsonObject().apply {
                addProperty("status", "fail")
                addProperty("errorMessage", if (e is ApiFail) e.message else e.toString())
            }
        }
        val bytes = gson.toJson(reply).toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", "application/json; charset=UTF-8")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    companion object {
        private const val PREFIX = "/hanja/api/v1/"
        private val gson = GsonBuilder().disableHtmlEscaping().create()

        /**
         * Starts on 127.0.0.1 (port 0 picks a free one) with the data file at dataPath, or
         * "/hanja-data.json" from the class path.
         */
        fun start(port: Int = 0, dataPath: String? = null): StubApiServer {
            val data = dataPath?.let { File(it).readText() }
                ?: StubApiServer::class.java.getResourceAsStream("/hanja-data.json")?.use { it.readBytes().toString(Charsets.UTF_8) }
                ?: throw IllegalStateException("hanja-data.json is not on the class path")
            val http = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
            return StubApiServer(http, StubApi(data)).also { server ->
                http.createContext("/") { server.handle(it) }
                http.start()
            }
        }
    }
}

/**
 * Runs the server until killed: args[0] the port (default 18080), args[1] an optional data file.
 */
fun main(args: Array<String>) {
    val server = StubApiServer.start(args.getOrNull(0)?.toInt() ?: 18080, args.getOrNull(1))
    println(server.baseUrl)
    Thread.currentThread().join()
}
