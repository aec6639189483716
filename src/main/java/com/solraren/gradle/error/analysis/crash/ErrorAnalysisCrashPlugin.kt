package com.solraren.gradle.error.analysis.crash

import com.android.build.api.artifact.SingleArtifact
import com.android.build.api.dsl.ApplicationExtension
import com.android.build.api.variant.ApplicationAndroidComponentsExtension
import com.android.build.api.variant.ApplicationVariant
import com.solraren.gradle.error.analysis.crash.extensions.ErrorAnalysisCrashExtension
import com.solraren.gradle.error.analysis.crash.tasks.inject.InjectMappingIdTask
import com.solraren.gradle.error.analysis.crash.tasks.upload.UploadMappingFileTask
import com.solraren.gradle.error.analysis.crash.tasks.upload.getUploadCredentialsForVariant
import com.solraren.gradle.error.analysis.crash.tasks.upload.isMappingUploadEnabledForVariant
import com.solraren.gradle.error.analysis.crash.telemetry.CrashTelemetryTaskManager
import com.solraren.gradle.error.analysis.crash.telemetry.tasks.CrashTelemetryResourceTask
import java.util.UUID
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.UnknownDomainObjectException
import org.gradle.api.plugins.ExtensionAware
import org.gradle.api.tasks.TaskProvider
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class ErrorAnalysisCrashPlugin : Plugin<Project> {
    override fun apply(project: Project) {
        val androidExt =
            try {
                // getByType throws UnknownDomainObjectException when the Android application
                // extension is absent; the plugin then only logs an error and returns, registering
                // nothing.
                project.extensions.getByType(ApplicationExtension::class.java)
            } catch (e: UnknownDomainObjectException) {
                logger.error("ErrorAnalysisCrash Plugin should only be applied in an Android application")
                return
            }

        // withPlugin runs the action right away if the Android application plugin is already
        // applied, or later when it gets applied.
        project.pluginManager.withPlugin(ANDROID_APP_PLUGIN) {
            registerExtensions(androidExt)
        }

        CrashTelemetryTaskManager.createExtension(project)

        // Without the application plugin id, configuration fails with IllegalStateException
        // instead of silently skipping the variant setup.
        if (project.plugins.hasPlugin(ANDROID_APP_PLUGIN)) {
            val androidComponents = project.extensions.getByType(ApplicationAndroidComponentsExtension::class.java)
            // One map is shared by every variant callback and passed to each registerTask call.
            val telemetryTaskProviders = mutableMapOf<String, TaskProvider<CrashTelemetryResourceTask>>()
            androidComponents.onVariants { variant ->
                val injectTaskProvider = registerInjectMappingIdTask(project, variant.name)

                // Add Solraren mapping ID to variant
                variant.sources.res?.addGeneratedSourceDirectory(
                    injectTaskProvider,
                    InjectMappingIdTask::resourcesDir,
                )

                val telemetryTaskProvider =
                    CrashTelemetryTaskManager.registerTask(project, variant.name, telemetryTaskProviders)
                // registerTask may return null; in that case no telemetry resource directory is
                // added to the variant.
                telemetryTaskProvider?.let {
                    variant.sources.res?.addGeneratedSourceDirectory(
                        telemetryTaskProvider,
                        CrashTelemetryResourceTask::telemetryResourceDirectoryTransform,
                    )
                }

                val isMinifiedEnabled = variant.isMinifyEnabled
                // Only minified variants get an ID, a fresh random UUID on each configuration;
                // other variants get an empty string, but their inject task is still registered
                // and wired into resources.
                val injectMappingId = if (isMinifiedEnabled) UUID.randomUUID().toString() else ""
                injectTaskProvider.configure {
                    mappingFileId.set(injectMappingId)
                }

                // Non-minified variants have no mapping file, so no upload task is registered for
                // them.
                if (!isMinifiedEnabled) {
                    return@onVariants
                }

                registerUploadMappingTask(project, androidExt, variant, injectTaskProvider)
            }
        } else {
            throw IllegalStateException(
                "ErrorAnalysisCrashPlugin must only be used with Android application projects. " +
                    "Applying the '$ANDROID_APP_PLUGIN' plugin is a requirement with this plugin.",
            )
        }
    }

    private fun registerExtensions(androidExt: ApplicationExtension) {
        // Creates the crash extension under CRASH_EXTENSION_NAME, so it can be configured inside
        // each build type and flavor block.
        val registerExtension: (ExtensionAware) -> Unit = { extensionAware ->
            extensionAware.extensions.create(ErrorAnalysisCrashExtension.CRASH_EXTENSION_NAME, ErrorAnalysisCrashExtension::class.java)
        }
        // all() also applies to build types and flavors added after this call, not just the
        // existing ones.
        androidExt.buildTypes.all { registerExtension(this) }
        androidExt.productFlavors.all { registerExtension(this) }
    }

    private fun registerInjectMappingIdTask(
        project: Project,
        variantName: String,
    ): TaskProvider<InjectMappingIdTask> {
        // register task to add the mapping id to resources
        val camelCasedVariantName = variantName.replaceFirstChar { char -> if (char.isLowerCase()) char.titlecase() else char.toString() }
        // For variant "freeDebug" this gives "injectSolrarenMappingIdFreeDebug".
        val injectTaskName = "$INJECT_MAPPING_ID_TASK_NAME$camelCasedVariantName"

        // register is lazy, so the task is configured only when Gradle needs it.
        return project.tasks.register(injectTaskName, InjectMappingIdTask::class.java) {
            group = TASK_GROUP_NAME
            description = INJECT_MAPPING_ID_TASK_DESCRIPTION
        }
    }

    private fun registerUploadMappingTask(
        project: Project,
        androidExt: ApplicationExtension,
        variant: ApplicationVariant,
        injectTaskProvider: TaskProvider<InjectMappingIdTask>,
    ): TaskProvider<UploadMappingFileTask> {
        // For variant "freeRelease" the name becomes "uploadSolrarenMappingFileFreeRelease".
        val uploadTaskProvider =
            project.tasks.register(
                UPLOAD_MAPPING_TASK_NAME +
                    variant.name
                        .replaceFirstChar { char -> if (char.isLowerCase()) char.titlecase() else char.toString() },
                UploadMappingFileTask::class.java,
            ) {
                configureUploadTask(this, variant, project, androidExt, injectTaskProvider)
            }

        wireLifecycleTasks(project, variant.name, uploadTaskProvider)

        return uploadTaskProvider
    }

    private fun configureUploadTask(
        task: UploadMappingFileTask,
        variant: ApplicationVariant,
        project: Project,
        androidExt: ApplicationExtension,
        injectTaskProvider: TaskProvider<InjectMappingIdTask>,
    ) {
        // A missing build type or flavor becomes an empty string, and a blank flavor is passed as
        // null to the lookups below.
        val buildTypeName = variant.buildType ?: ""
        val flavorName = variant.flavorName ?: ""
        // All three checks must pass. For example, a minified variant whose extension enables
        // upload is still disabled when the project property is "false". The == true comparison
        // treats a null lookup result as disabled.
        val shouldUploadMapping =
            variant.isMinifyEnabled &&
                androidExt.isMappingUploadEnabledForVariant(buildTypeName, flavorName.takeIf { it.isNotBlank() }) == true &&
                isMappingUploadEnabledForProject(project)

        task.group = TASK_GROUP_NAME
        task.description = UPLOAD_MAPPING_TASK_DESCRIPTION
        task.variantName.set(variant.name)
        // The task is registered and wired even when upload is disabled; this flag carries the
        // decision into the task.
        task.uploadMappingFileEnabled.set(shouldUploadMapping)
        task.uploadCredentials.set(androidExt.getUploadCredentialsForVariant(buildTypeName, flavorName.takeIf { it.isNotBlank() }))
        // Deriving the file with flatMap from the inject task's output directory lets Gradle infer
        // that the inject task must run first.
        task.injectedResourceFile.set(
            injectTaskProvider.flatMap { injectTask ->
                injectTask.resourcesDir.file(
                    INJECTED_RESOURCE_FILE,
                )
            },
        )

        // Run after the Compose mapping merge task of this variant, if there is one
        val camelCasedVariantName =
            variant.name
                .replaceFirstChar { char -> if (char.isLowerCase()) char.titlecase() else char.toString() }
        // matching is a live filter; if the variant has no such task, the dependency adds nothing.
        val composeMappingMergeTasks = project.tasks.matching { it.name == "merge${camelCasedVariantName}ComposeMapping" }
        task.dependsOn(composeMappingMergeTasks)

        // Always true here, because the only call path returns early for non-minified variants.
        if (variant.isMinifyEnabled) {
            // For "freeRelease" the added dependency is "minifyFreeReleaseWithR8".
            variant.artifacts
                .get(SingleArtifact.OBFUSCATION_MAPPING_FILE)
                .let { mappingFile ->
                    task.mappingFile.set(mappingFile)
                    // the mapping file is produced by the "minify.*WithR8" task
                    task.dependsOn("minify${camelCasedVariantName}WithR8")
                }
        }

        logger.debug(
            "Configuring ${task.name} to upload ${task.injectedResourceFile} " +
                "to ${task.mappingFile}",
        )
    }

    private fun isMappingUploadEnabledForProject(project: Project): Boolean {
        val propKey = ERROR_ANALYSIS_CRASH_UPLOAD_ENABLED_KEY
        // Covers properties such as -PerrorAnalysisCrashMappingFileUploadEnabled=false.
        // toBoolean() is true only for "true" in any letter case, so "yes" or "1" disable upload.
        if (project.hasProperty(propKey) && project.property(propKey) != null) {
            return project.property(propKey).toString().toBoolean()
        }
        // The property is not defined
        return true
    }

    private fun wireLifecycleTasks(
        project: Project,
        variantName: String,
        uploadTaskProvider: TaskProvider<UploadMappingFileTask>,
    ) {
        val startParameter = project.gradle.startParameter
        val taskNames = startParameter.taskNames

        // Do not upload the mapping file when only the `tasks` or `help` reports are requested.
        if (taskNames.any { it.contains(":tasks") || it.endsWith("tasks") || it.contains(":help") || it.endsWith("help") }) {
            // Returning here only skips the finalizer wiring; the upload task itself stays
            // registered and can still be run by name.
            return
        }

        val camelCasedVariantName =
            variantName
                .replaceFirstChar { char -> if (char.isLowerCase()) char.titlecase() else char.toString() }
        // For "freeRelease" these are "assembleFreeRelease" and "bundleFreeRelease".
        val assembleTaskName = "assemble$camelCasedVariantName"
        val bundleAndroidTaskName = "bundle$camelCasedVariantName"

        // matching with configureEach is lazy. It also applies to matching tasks created later,
        // and finalizedBy makes the upload run after assemble or bundle whenever either runs.
        project.tasks
            .matching { it.name == assembleTaskName || it.name == bundleAndroidTaskName }
            .configureEach {
                finalizedBy(uploadTaskProvider)
            }
    }

    /**
     * The logger is named after ERROR_ANALYSIS_CRASH_PLUGIN, so its messages can be filtered by
     * that name.
     */
    private val logger: Logger = LoggerFactory.getLogger(ERROR_ANALYSIS_CRASH_PLUGIN)

    /**
     * ERROR_ANALYSIS_CRASH_UPLOAD_ENABLED_KEY is the project property read by
     * isMappingUploadEnabledForProject. INJECTED_RESOURCE_FILE is a path relative to the inject
     * task's resourcesDir.
     */
    companion object {
        const val ERROR_ANALYSIS_CRASH_PLUGIN = "ErrorAnalysisCrashPlugin"
        const val ERROR_ANALYSIS_CRASH_UPLOAD_ENABLED_KEY = "errorAnalysisCrashMappingFileUploadEnabled"
        const val TASK_GROUP_NAME = "solraren"
        const val UPLOAD_MAPPING_TASK_NAME = "uploadSolrarenMappingFile"
        const val UPLOAD_MAPPING_TASK_DESCRIPTION = "Uploads mapping files to Solraren for crash deobfuscation"
        const val INJECT_MAPPING_ID_TASK_NAME = "injectSolrarenMappingId"
        const val INJECT_MAPPING_ID_TASK_DESCRIPTION = "Injects the mapping ID into the apk resources"
        const val ANDROID_APP_PLUGIN = "com.android.application"
        const val INJECTED_RESOURCE_FILE = "values/solraren_mapping_id.xml"
    }
}
