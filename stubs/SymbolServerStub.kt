// Stand-in for the Solraren symbol server, which can't be had here. It grants OAuth tokens to the one
// client it is given and keeps each gunzipped mapping upload as a file named by its mapping ID.
// Run: SymbolServerStub <port> <clientId> <clientSecret> <projectId> <folder>
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import groovy.json.JsonOutput
import groovy.json.JsonSlurper
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.util.UUID
import java.util.zip.GZIPInputStream

class SymbolServerStub(
    port: Int,
    private val clientId: String,
    private val clientSecret: String,
    private val projectId: Int,
    private val folder: File,
) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val tokens = mutableSetOf<String>()
    val url get() = "http://127.0.0.1:${server.address.port}"

    init {
        folder.mkdirs()
        server.createContext("/v1/oauth/token") { exchange -> handle(exchange) { token(it) } }
        server.createContext("/v1/android-symbols/") { exchange -> handle(exchange) { upload(it) } }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun token(exchange: HttpExchange): Pair<Int, String> {
        val json = try {
            JsonSlurper().parse(exchange.requestBody) as Map<*, *>
        } catch (e: RuntimeException) {
            return 400 to """{"error":"invalid_request"}"""
        }
        if (json["grant_type"] != "client_credentials" || json["client_id"] != clientId ||
            json["client_secret"] != clientSecret || json["project_id"] != projectId
        ) {
            return 401 to """{"error":"invalid_client"}"""
        }
        val token = UUID.randomUUID().toString()
        synchronized(tokens) { tokens += token }
        return 200 to JsonOutput.toJson(mapOf("access_token" to token, "endpoint" to url, "expires_in" to 3600))
    }

    private fun upload(exchange: HttpExchange): Pair<Int, String> {
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        if (synchronized(tokens) { token !in tokens }) return 401 to """{"error":"invalid_token"}"""
        val mappingId = exchange.requestURI.path.removePrefix("/v1/android-symbols/")
        if (!mappingId.matches(Regex("[A-Za-z0-9-]+"))) return 400 to """{"error":"invalid_mapping_id"}"""
        val content = try {
            GZIPInputStream(exchange.requestBody).readBytes()
        } catch (e: IOException) {
            return 400 to """{"error":"invalid_gzip"}"""
        }
        if (!File(folder, mappingId).createNewFile()) return 409 to """{"error":"already_uploaded"}"""
        File(folder, mappingId).writeBytes(content)
        return 201 to """{"id":"$mappingId"}"""
    }

    private fun handle(exchange: HttpExchange, answer: (HttpExchange) -> Pair<Int, String>) {
        val (code, body) = if (exchange.requestMethod == "POST") answer(exchange) else 405 to "{}"
        println("${exchange.requestMethod} ${exchange.requestURI.path} -> $code")
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}

fun main(args: Array<String>) {
    val (port, clientId, clientSecret, projectId, folder) = args
    val stub = SymbolServerStub(port.toInt(), clientId, clientSecret, projectId.toInt(), File(folder)).start()
    println("Symbol server stand-in listening on ${stub.url}, keeping uploads in ${File(folder).absolutePath}")
}
