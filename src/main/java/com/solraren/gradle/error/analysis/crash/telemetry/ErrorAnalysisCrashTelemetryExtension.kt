/*
 * Holds the telemetry switch, which is on by default; CrashTelemetryTaskManager.registerTask reads
 * it.
 */
package com.solraren.gradle.error.analysis.crash.telemetry

open class ErrorAnalysisCrashTelemetryExtension {
    var enabled: Boolean = true

    companion object {
        const val TELEMETRY_EXTENSION_NAME = "errorAnalysisCrashTelemetry"
    }
}
