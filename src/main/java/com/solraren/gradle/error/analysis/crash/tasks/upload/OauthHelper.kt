/*
 * Obtains an OAuth access token with the client-credentials grant by POSTing a JSON body to the
 * /v1/oauth/token path under the given base URL. A status from 200 to 299 is required; 401 and 403
 * become Unauthorized and other failures become HttpError, each carrying the error body. The
 * success body is parsed as a JSON object. Its access_token and endpoint are required and its
 * expires_in defaults to 0, and they are returned as OauthData, which FileUploadHelper.upload uses
 * for its upload URL and bearer header. An IOException becomes IoError, and the connection is
 * disconnected in a finally block.
 */
package com.solraren.gradle.error.analysis.crash.tasks.upload

import com.solraren.gradle.error.analysis.crash.ErrorAnalysisCrashPlugin.Companion.ERROR_ANALYSIS_CRASH_PLUGIN
import groovy.json.JsonOutput
import groovy.json.JsonSlurper
import java.io.BufferedInputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.HttpURLConnection.HTTP_FORBIDDEN
import java.net.HttpURLConnection.HTTP_MULT_CHOICE
import java.net.HttpURLConnection.HTTP_OK
import java.net.HttpURLConnection.HTTP_UNAUTHORIZED
import java.net.MalformedURLException
import java.net.URL
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Utility class to handle OAuth token requests.
 */
internal object OauthHelper {

    private val logger: Logger = LoggerFactory.getLogger(ERROR_ANALYSIS_CRASH_PLUGIN)

    private const val CONNECT_TIMEOUT = 10_000

    /**
     * host holds the endpoint value from the token response, not the url passed in, so uploads go
     * to the host the token server names; expiresIn is 0 when the value is missing or not an Int.
     */
    internal data class OauthData(
        val accessToken: String,
        val host: String,
        val expiresIn: Int,
    )

    internal fun requestAccessToken(
        clientId: String,
        clientSecret: String,
        projectId: Int,
        url: String,
    ): OauthData {
        var httpUrlConnection: HttpURLConnection? = null
        try {
            val endpoint = try {
                // The path is appended to url verbatim, so url is expected to be a base address
                // without the token path.
                URL("$url/v1/oauth/token")
            } catch (exception: MalformedURLException) {
                throw UploadError.InvalidEndpoint(url, exception.message)
            }

            logger.debug("Requesting access token from $endpoint")

            httpUrlConnection = endpoint.openConnection() as? HttpURLConnection
                ?: throw UploadError.IoError(
                    action = "Access token request",
                    message = "Unable to open connection for URL: $endpoint",
                )

            httpUrlConnection.apply {
                connectTimeout = CONNECT_TIMEOUT
                useCaches = false
                doOutput = true
                requestMethod = "POST"
                setRequestProperty("Content-Type", "application/json")
            }

            // JsonOutput escapes the credentials, so a quote or backslash in them stays in its value.
            val jsonInputString = JsonOutput.toJson(
                mapOf(
                    "client_id" to clientId,
                    "client_secret" to clientSecret,
                    "project_id" to projectId,
                    "grant_type" to "client_credentials",
                    "scope" to "symbolicator",
                ),
            )

            // use closes the output stream, which completes the request body before responseCode
            // is read.
            httpUrlConnection.outputStream.use { os ->
                val input: ByteArray = jsonInputString.toByteArray()
                os.write(input, 0, input.size)
            }

            val statusCode = httpUrlConnection.responseCode
            // until excludes 300, so only 200 through 299 count as success, and 300 itself already
            // fails here.
            if (statusCode !in HTTP_OK until HTTP_MULT_CHOICE) {
                val body = readErrorBody(httpUrlConnection)
                when (statusCode) {
                    HTTP_UNAUTHORIZED, HTTP_FORBIDDEN -> throw UploadError.Unauthorized(
                        context = "OAuth token request",
                        code = statusCode,
                        body = body,
                    )
                    else -> throw UploadError.HttpError(
                        action = "OAuth token request",
                        code = statusCode,
                        body = body,
                        message = httpUrlConnection.responseMessage,
                    )
                }
            }

            BufferedInputStream(httpUrlConnection.inputStream).use { stream ->
                val raw = String(stream.readBytes(), Charsets.UTF_8)
                val jsonResult = try {
                    // Malformed JSON and a top-level value that is not an object both throw a
                    // RuntimeException, from the parser or from the cast, and are reported the
                    // same way.
                    JsonSlurper().parseText(raw) as Map<*, *>
                } catch (exception: RuntimeException) {
                    val sanitized = sanitizeResponseBody(raw)
                    throw UploadError.InvalidResponse(
                        action = "OAuth token request",
                        message = "Invalid JSON response${if (sanitized.isBlank()) "" else ": $sanitized"}",
                    )
                }

                val accessToken = jsonResult["access_token"] as? String
                    ?: throw UploadError.InvalidResponse(
                        action = "OAuth token request",
                        message = "No access_token found in the response",
                    )

                val host = jsonResult["endpoint"] as? String
                    ?: throw UploadError.InvalidResponse(
                        action = "OAuth token request",
                        message = "No endpoint found in the response",
                    )

                // Because of the as? Int cast, a missing key or a value parsed as another number
                // type gives 0.
                val expiresIn = jsonResult["expires_in"] as? Int ?: 0

                logger.debug("Access token retrieved")

                return OauthData(accessToken, host, expiresIn)
            }
        } catch (e: IOException) {
            throw UploadError.IoError(action = "Access token request", message = e.message ?: "Unknown error")
        } finally {
            httpUrlConnection?.disconnect()
        }
    }

    /**
     * Any failure while reading the error body yields null, so the status-based exception is still
     * thrown.
     */
    private fun readErrorBody(connection: HttpURLConnection): String? {
        return try {
            connection.errorStream?.use { stream ->
                val raw = String(stream.readBytes(), Charsets.UTF_8)
                if (raw.isBlank()) null else sanitizeResponseBody(raw)
            }
        } catch (e: IOException) {
            null
        }
    }
}
