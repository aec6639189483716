/*
 * Uploads a mapping file as a gzip-compressed POST body to a symbol endpoint built from the host
 * in OauthHelper.OauthData and the mapping id, with that data's access token sent as a bearer
 * header. upload builds the URL, configures the connection, writes the compressed bytes and then
 * acts on the status code: 409 is logged as an earlier upload, 401 and 403 become Unauthorized,
 * and other codes outside 200 through 300 become HttpError. An IOException raised during the
 * exchange is rethrown as IoError, and a finally block disconnects whatever connection was opened.
 */
package com.solraren.gradle.error.analysis.crash.tasks.upload

import com.solraren.gradle.error.analysis.crash.ErrorAnalysisCrashPlugin.Companion.ERROR_ANALYSIS_CRASH_PLUGIN
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.HttpURLConnection.HTTP_CONFLICT
import java.net.HttpURLConnection.HTTP_FORBIDDEN
import java.net.HttpURLConnection.HTTP_MULT_CHOICE
import java.net.HttpURLConnection.HTTP_OK
import java.net.HttpURLConnection.HTTP_UNAUTHORIZED
import java.net.MalformedURLException
import java.net.URL
import java.util.zip.GZIPOutputStream
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Utility class to handle file upload.
 */
internal object FileUploadHelper {

    private val logger: Logger = LoggerFactory.getLogger(ERROR_ANALYSIS_CRASH_PLUGIN)

    private const val CONNECT_TIMEOUT = 10_000

    const val LOG_ALREADY_UPLOADED = "The mapping file for this build has already been uploaded"

    internal fun upload(
        mappingFile: File,
        mappingId: String,
        oauthData: OauthHelper.OauthData,
    ) {
        var httpUrlConnection: HttpURLConnection? = null
        try {
            val url = getUrl(oauthData.host, mappingId)

            logger.debug("Uploading mapping file")

            val bearerToken = "Bearer ${oauthData.accessToken}"

            httpUrlConnection = url.openConnection() as? HttpURLConnection
                ?: throw UploadError.IoError(
                    action = "Mapping upload",
                    message = "Unable to open connection for URL: $url",
                )

            httpUrlConnection.apply {
                connectTimeout = CONNECT_TIMEOUT
                useCaches = false
                doOutput = true
                requestMethod = "POST"
                setRequestProperty("Authorization", bearerToken)
                setRequestProperty("Connection", "Keep-Alive")
                setRequestProperty("Cache-Control", "no-cache")
                setRequestProperty("Content-Encoding", "gzip")
                setRequestProperty("Content-Type", "application/gzip")
            }

            // The body must be fully written and the stream closed before responseCode is read,
            // because reading the code sends the request and switches the connection over to the
            // response.
            val request = DataOutputStream(httpUrlConnection.outputStream)
            request.write(compressFile(mappingFile))
            request.flush()
            request.close()

            val responseCode = httpUrlConnection.responseCode
            when {
                // 409 is tested first because it lies outside the success range; it ends the
                // upload with only a debug log instead of an HttpError.
                responseCode == HTTP_CONFLICT -> logger.debug(LOG_ALREADY_UPLOADED)
                // The .. range is inclusive, so codes 200 to 300 return normally, while a 404 or
                // 500 continues to the branch below.
                responseCode !in HTTP_OK..HTTP_MULT_CHOICE -> {
                    val body = readErrorBody(httpUrlConnection)
                    when (responseCode) {
                        HTTP_UNAUTHORIZED,
                        HTTP_FORBIDDEN,
                        -> throw UploadError.Unauthorized(
                            context = "mapping upload",
                            code = responseCode,
                            body = body,
                        )
                        else -> throw UploadError.HttpError(
                            action = "Mapping upload",
                            code = responseCode,
                            body = body,
                            message = httpUrlConnection.responseMessage,
                        )
                    }
                }
            }
        } catch (e: IOException) {
            throw UploadError.IoError(action = "Mapping upload", message = e.message ?: "Unknown error")
        } finally {
            httpUrlConnection?.disconnect()
        }
    }

    private fun compressFile(file: File): ByteArray {
        val os = ByteArrayOutputStream()
        GZIPOutputStream(os).use { gos ->
            gos.write(file.readBytes())
            // finish writes the gzip trailer; the return runs inside use, before close, so without
            // this call the returned bytes would be an incomplete gzip stream.
            gos.finish()
            return os.toByteArray()
        }
    }

    private fun getUrl(host: String, mappingId: String): URL {
        val path = "/v1/android-symbols/$mappingId"

        // A host that already carries a scheme is kept as it is; otherwise https is assumed. With
        // mappingId m1 the path becomes /v1/android-symbols/m1.
        val urlHost = if (host.startsWith("http")) {
            host
        } else {
            "https://$host"
        }

        try {
            return URL(
                "$urlHost$path",
            )
        } catch (exception: MalformedURLException) {
            throw UploadError.InvalidEndpoint(urlHost, exception.message)
        }
    }

    /**
     * Returns null when there is no error stream, the body is blank or reading fails, so the
     * caller still throws its status-based error.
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
