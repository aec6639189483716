package com.solraren.gradle.error.analysis.crash.tasks.upload

import com.android.build.api.dsl.ApplicationExtension
import com.solraren.gradle.error.analysis.crash.extensions.ErrorAnalysisCrashExtension
import org.gradle.api.GradleException

/**
 * Returns whether mapping upload should be enabled for the given variant, checking the
 * build type and the product flavor. Throws when both set `mappingFileUploadEnabled` to
 * different values. Returns `null` when neither has an explicit `mappingFileUploadEnabled`
 * so callers can apply their own default.
 *
 * Mirrors [getUploadCredentialsForVariant].
 */
@Suppress("MaxLineLength")
internal fun ApplicationExtension.isMappingUploadEnabledForVariant(
    buildTypeName: String,
    flavorName: String?,
): Boolean? {
    // Both levels are looked up independently; a missing build type, flavor or extension yields
    // null.
    val buildTypeEnabled = getMappingEnabledForBuildTypeName(buildTypeName)
    val flavorEnabled = getMappingEnabledForFlavor(flavorName)

    // If only one side sets a value, that value wins. If both agree, it is used. If they differ,
    // the build fails. If neither is set, the result is null.
    return when {
        buildTypeEnabled == null -> flavorEnabled
        flavorEnabled == null -> buildTypeEnabled
        buildTypeEnabled != flavorEnabled ->
            throw GradleException(
                "Conflicting mappingUploadEnabled status found for build type [$buildTypeName] and flavor [${flavorName ?: ""}]",
            )
        else -> buildTypeEnabled
    }
}

private fun ApplicationExtension.getMappingEnabledForFlavor(flavorName: String?): Boolean? {
    // A null or blank flavor name means the variant has no flavor, so it counts as unset.
    if (flavorName.isNullOrBlank()) {
        return null
    }
    return productFlavors.findByName(flavorName)
        ?.extensions
        ?.findByType(ErrorAnalysisCrashExtension::class.java)
        ?.mappingFileUploadEnabled
}

private fun ApplicationExtension.getMappingEnabledForBuildTypeName(buildTypeName: String): Boolean? {
    return buildTypes.findByName(buildTypeName)
        ?.extensions
        ?.findByType(ErrorAnalysisCrashExtension::class.java)
        ?.mappingFileUploadEnabled
}
