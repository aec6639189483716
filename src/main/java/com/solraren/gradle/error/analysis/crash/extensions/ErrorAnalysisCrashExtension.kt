/*
 * Holds the build settings for uploading mapping files: an upload on/off flag and one credentials
 * object. Credentials can be set in two ways. A configuration block, either a Groovy closure or a
 * Kotlin receiver lambda, creates the object if it is missing and then edits it in place. A JSON
 * file can also supply the values from its "android" object, and this replaces the current
 * credentials.
 */
package com.solraren.gradle.error.analysis.crash.extensions

import groovy.json.JsonException
import groovy.json.JsonSlurper
import groovy.lang.Closure
import java.io.File

open class ErrorAnalysisCrashExtension {
    var mappingFileUploadEnabled: Boolean = true
    var uploadCredentials: UploadMappingFileCredentials? = null

    /**
     * Creates the credentials only when none exist, so repeated blocks edit the same object. The
     * delegate is set before the call so that plain property assignments inside the closure apply
     * to that object.
     */
    fun uploadCredentials(action: Closure<Unit>) {
        if (uploadCredentials == null) {
            uploadCredentials = UploadMappingFileCredentials()
        }

        action.delegate = uploadCredentials
        action.call()
    }

    @Suppress("unused")
    fun reactNativeCredentialsFile(action: Closure<File>) {
        // A closure that returns null fails here with IllegalArgumentException. Otherwise the File
        // goes to the File overload below.
        val file = action.call() as File? ?: throw IllegalArgumentException(
            "$ERROR_LOG_PREFIX Expected a File from the reactNativeCredentialsFile closure"
        )

        reactNativeCredentialsFile(file)
    }

    fun uploadCredentials(action: UploadMappingFileCredentials.() -> Unit) {
        if (uploadCredentials == null) {
            uploadCredentials = UploadMappingFileCredentials()
        }

        uploadCredentials?.apply(action)
    }

    fun reactNativeCredentialsFile(file: File) {
        if (!file.exists()) throw IllegalArgumentException("$ERROR_LOG_PREFIX ${file.path} not found")

        try {
            // If the root is not an object or has no "android" object, json is null and every
            // field becomes null instead of failing. A field of the wrong type is also null:
            // projectId 42 is kept, but "42" in quotes is a String and gives null.
            val json = (JsonSlurper().parse(file) as? Map<*, *>)
                ?.get(JSON_CREDENTIALS_ANDROID_KEY) as? Map<*, *>

            // Replaces any earlier credentials completely, dropping values set in a configuration
            // block.
            uploadCredentials = UploadMappingFileCredentials().apply {
                clientId = json?.get(JSON_CREDENTIALS_CLIENT_ID) as? String
                clientSecret = json?.get(JSON_CREDENTIALS_CLIENT_SECRET) as? String
                projectId = json?.get(JSON_CREDENTIALS_PROJECT_ID) as? Int
                uploadUrl = json?.get(JSON_CREDENTIALS_URL) as? String
            }
        } catch (ex: JsonException) {
            throw IllegalArgumentException("$ERROR_LOG_PREFIX Failed to parse JSON file ${file.path} ${ex.message}")
        }
    }

    companion object {
        const val CRASH_EXTENSION_NAME = "errorAnalysisCrash"
        private const val JSON_CREDENTIALS_ANDROID_KEY = "android"
        private const val JSON_CREDENTIALS_CLIENT_ID = "clientId"
        private const val JSON_CREDENTIALS_CLIENT_SECRET = "clientSecret"
        private const val JSON_CREDENTIALS_PROJECT_ID = "projectId"
        private const val JSON_CREDENTIALS_URL = "uploadUrl"
        private const val ERROR_LOG_PREFIX = "Unable to configure ErrorAnalysisCrashExtension:"
    }
}
