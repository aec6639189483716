/*
 * Adds the telemetry extension to a project and registers at most one telemetry resource task per
 * variant, caching it in a map that the caller owns. createExtension must run before registerTask,
 * because registerTask looks the extension up by type and getByType throws when the extension is
 * absent.
 */
package com.solraren.gradle.error.analysis.crash.telemetry

import com.solraren.gradle.error.analysis.crash.ErrorAnalysisCrashPlugin.Companion.TASK_GROUP_NAME
import com.solraren.gradle.error.analysis.crash.telemetry.ErrorAnalysisCrashTelemetryExtension.Companion.TELEMETRY_EXTENSION_NAME
import com.solraren.gradle.error.analysis.crash.telemetry.tasks.CrashTelemetryResourceTask
import org.gradle.api.Project
import org.gradle.api.tasks.TaskProvider

object CrashTelemetryTaskManager {
    private const val TELEMETRY_TASK_NAME = "generateSolrarenCrashTelemetry"

    fun createExtension(project: Project) {
        project.extensions.create(TELEMETRY_EXTENSION_NAME, ErrorAnalysisCrashTelemetryExtension::class.java)
    }

    /**
     * Returns the variant's telemetry task, registering it the first time, or null when telemetry
     * is disabled.
     */
    fun registerTask(
        project: Project,
        variantName: String,
        telemetryTaskProviders: MutableMap<String, TaskProvider<CrashTelemetryResourceTask>>,
    ): TaskProvider<CrashTelemetryResourceTask>? {
        // The flag is read on every call, so a cached task is not returned while telemetry is
        // disabled.
        if (!project.extensions.getByType(ErrorAnalysisCrashTelemetryExtension::class.java).enabled) return null

        return telemetryTaskProviders.getOrPut(variantName) {
            // For example, "freeRelease" gives the task
            // "generateSolrarenCrashTelemetryFreeRelease".
            val camelCasedVariantName = variantName.replaceFirstChar { char -> char.titlecase() }
            // register is lazy, so the task and this block run only when something needs the task.
            project.tasks.register("$TELEMETRY_TASK_NAME$camelCasedVariantName", CrashTelemetryResourceTask::class.java) {
                group = TASK_GROUP_NAME
                this.variantName.set(variantName)
            }
        }
    }
}
