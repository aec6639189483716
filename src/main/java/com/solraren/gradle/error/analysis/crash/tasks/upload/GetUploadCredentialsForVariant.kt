/*
 * Resolves the upload credentials for a build variant from the ErrorAnalysisCrashExtension
 * attached to its build type and, if present, its product flavor. When only one side sets
 * credentials, that side wins. When both set them they must be equal; otherwise the build fails
 * with a GradleException.
 */
package com.solraren.gradle.error.analysis.crash.tasks.upload

import com.android.build.api.dsl.ApplicationExtension
import com.solraren.gradle.error.analysis.crash.extensions.ErrorAnalysisCrashExtension
import com.solraren.gradle.error.analysis.crash.extensions.UploadMappingFileCredentials
import org.gradle.api.GradleException

/**
 * Returns the Upload Mapping File Credentials for the given variant that is, buildtype or flavor.
 * In case there is no Credentials in any buildtype and/or flavor, it will return null
 */
@Suppress("MaxLineLength")
internal fun ApplicationExtension.getUploadCredentialsForVariant(
    buildTypeName: String,
    flavorName: String?,
): UploadMappingFileCredentials? {
    val buildTypeCredentials = getUploadCredentialsForBuildTypeName(buildTypeName)
    val flavorCredentials = getUploadCredentialsForFlavor(flavorName)

    return when {
        buildTypeCredentials == null -> flavorCredentials
        flavorCredentials == null -> buildTypeCredentials
        // The conflict check uses equals on UploadMappingFileCredentials, so both sides may set
        // credentials as long as they compare equal.
        buildTypeCredentials != flavorCredentials -> {
            throw GradleException(
                "Conflicting credentials found for build type [$buildTypeName] and flavor [${flavorName ?: ""}]",
            )
        }
        else -> buildTypeCredentials
    }
}

private fun ApplicationExtension.getUploadCredentialsForFlavor(flavorName: String?): UploadMappingFileCredentials? {
    // A null or blank flavor name means the variant has no flavor, so only the build type counts.
    if (flavorName.isNullOrBlank()) return null
    return productFlavors.findByName(flavorName)
        ?.extensions
        ?.findByType(ErrorAnalysisCrashExtension::class.java)
        ?.uploadCredentials
}

private fun ApplicationExtension.getUploadCredentialsForBuildTypeName(buildTypeName: String): UploadMappingFileCredentials? {
    return buildTypes.findByName(buildTypeName)
        ?.extensions
        ?.findByType(ErrorAnalysisCrashExtension::class.java)
        ?.uploadCredentials
}
