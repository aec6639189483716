/*
 * Uploads one variant's mapping file under the mapping ID that the inject step wrote. If the
 * upload is enabled, the task checks that all four credentials are set, then reads the ID from the
 * generated string resource, then checks that the mapping file exists. Each of these checks throws
 * a GradleException naming the variant before any network call. Only after every check passes does
 * the task ask OauthHelper for a token and hand the file, the ID and the token to
 * FileUploadHelper.
 */
package com.solraren.gradle.error.analysis.crash.tasks.upload

import com.solraren.gradle.error.analysis.crash.ErrorAnalysisCrashPlugin.Companion.ERROR_ANALYSIS_CRASH_PLUGIN
import com.solraren.gradle.error.analysis.crash.extensions.UploadMappingFileCredentials
import com.solraren.gradle.error.analysis.crash.tasks.inject.InjectMappingIdWriter
import javax.xml.parsers.DocumentBuilderFactory
import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.logging.Logger
import org.gradle.api.logging.Logging
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.TaskAction
import org.w3c.dom.Element

/**
 * This task uploads the variant's [mappingFile] to Solraren under the mapping ID that the inject
 * task wrote into [injectedResourceFile].
 */
open class UploadMappingFileTask : DefaultTask() {

    @get:Input
    val variantName: Property<String> = project.objects.property(String::class.java)

    @get:Input
    val uploadMappingFileEnabled: Property<Boolean> = project.objects.property(Boolean::class.javaObjectType)

    /**
     * Internal means Gradle leaves the credentials out of the up-to-date check, so changing them
     * alone does not rerun the task.
     */
    @get:Internal
    val uploadCredentials: Property<UploadMappingFileCredentials> =
        project.objects.property(UploadMappingFileCredentials::class.java)

    /**
     * The generated values XML file; its string element whose name is
     * InjectMappingIdWriter.RESOURCE_NAME holds the mapping ID.
     */
    @get:InputFile
    val injectedResourceFile: RegularFileProperty = project.objects.fileProperty()

    @get:InputFile
    val mappingFile: RegularFileProperty = project.objects.fileProperty()

    private val logger: Logger = Logging.getLogger(ERROR_ANALYSIS_CRASH_PLUGIN)

    @TaskAction
    fun uploadMappingFile() {
        val variant = variantName.get()
        // This check comes before the credentials check, so a disabled variant with missing or
        // wrong credentials ends quietly and makes no request.
        if (!uploadMappingFileEnabled.get()) {
            logger.lifecycle("Mapping file upload is disabled for variant [$variant]")
            return
        }

        val credentials = uploadCredentials.orNull
        val clientId = credentials?.clientId
        val clientSecret = credentials?.clientSecret
        val projectId = credentials?.projectId
        val uploadUrl = credentials?.uploadUrl
        if (clientId == null || clientSecret == null || projectId == null || uploadUrl == null) {
            // The missing names keep this declaration order, so setting only clientId gives
            // "clientSecret, projectId, uploadUrl".
            val missing = mapOf(
                "clientId" to clientId,
                "clientSecret" to clientSecret,
                "projectId" to projectId,
                "uploadUrl" to uploadUrl,
            ).filterValues { it == null }.keys
            throw GradleException("Missing uploadCredentials for variant [$variant]: ${missing.joinToString()}")
        }

        val resourceFile = injectedResourceFile.get().asFile
        val strings = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(resourceFile)
            .getElementsByTagName("string")
        // The first string element with the matching name wins; if there is none, the ID is null.
        val mappingId = (0 until strings.length).map { strings.item(it) as Element }
            .firstOrNull { it.getAttribute("name") == InjectMappingIdWriter.RESOURCE_NAME }
            ?.textContent
        // A blank ID also counts as missing; the debug variants' resource carries an empty ID, so
        // an enabled debug upload would stop here.
        if (mappingId.isNullOrBlank()) {
            throw GradleException("No mapping ID in ${resourceFile.path} for variant [$variant]")
        }

        val mapping = mappingFile.get().asFile
        if (!mapping.exists()) {
            throw GradleException("Mapping file ${mapping.path} not found for variant [$variant]")
        }

        // The token request comes first; a rejected client fails here with
        // UploadError.Unauthorized before any file is sent.
        val oauthData = OauthHelper.requestAccessToken(clientId, clientSecret, projectId, uploadUrl)
        FileUploadHelper.upload(mapping, mappingId, oauthData)
        logger.lifecycle("Uploaded the mapping file of variant [$variant] with mapping ID [$mappingId]")
    }
}
