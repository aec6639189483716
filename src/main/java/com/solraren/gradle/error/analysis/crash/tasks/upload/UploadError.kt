package com.solraren.gradle.error.analysis.crash.tasks.upload

import org.gradle.api.GradleException

private const val MAX_RESPONSE_BODY_LENGTH = 500

/**
 * The failures of the token request and the mapping upload. This is not an IOException, so the
 * helpers' IOException handlers do not wrap it again.
 */
sealed class UploadError(message: String) : GradleException(message) {
    class Unauthorized(context: String, code: Int, body: String?) : UploadError(
        "Unauthorized $context (HTTP $code)${body.suffix()}. " +
            "Check the uploadCredentials (clientId, clientSecret, projectId) of the errorAnalysisCrash block",
    )

    class HttpError(action: String, code: Int, body: String?, message: String?) :
        UploadError("$action failed with HTTP $code${message?.let { " $it" } ?: ""}${body.suffix()}")

    class IoError(action: String, message: String) : UploadError("$action failed: $message")

    class InvalidEndpoint(url: String, message: String?) : UploadError("Invalid endpoint [$url]: $message")

    class InvalidResponse(action: String, message: String) : UploadError("$action failed: $message")
}

private fun String?.suffix() = if (this == null) "" else ": $this"

/**
 * The part of a server's answer that an error message may carry: one line, trimmed and bounded.
 */
internal fun sanitizeResponseBody(raw: String): String =
    raw.replace(Regex("\\s+"), " ").trim().take(MAX_RESPONSE_BODY_LENGTH)
