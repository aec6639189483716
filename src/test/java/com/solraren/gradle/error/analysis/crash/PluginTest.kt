/*
 * Tests the plugin with androidProject and runTask. It checks that every build type and flavor
 * gets the extension block, and that every variant gets inject and upload tasks, with the upload
 * finalizing only release assemble and bundle tasks. It also checks the XML the resource tasks
 * write, that disabled telemetry registers no telemetry task, and that without the Android
 * application plugin nothing is added.
 */
package com.solraren.gradle.error.analysis.crash

import com.solraren.gradle.error.analysis.crash.ErrorAnalysisCrashPlugin.Companion.ERROR_ANALYSIS_CRASH_UPLOAD_ENABLED_KEY
import com.solraren.gradle.error.analysis.crash.telemetry.ErrorAnalysisCrashTelemetryExtension
import java.io.File
import org.gradle.api.Project
import org.gradle.testfixtures.ProjectBuilder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class PluginTest {
    @TempDir
    lateinit var dir: File

    /**
     * Each project gets a subfolder named after its first requested task, so that several projects
     * in one test do not share a directory.
     */
    private fun flavoredApp(vararg taskNames: String) = androidProject(File(dir, taskNames.first()), taskNames.toList()) {
        android.flavorDimensions += "tier"
        android.productFlavors.create("free") { dimension = "tier" }
        android.productFlavors.create("paid") { dimension = "tier" }
    }

    /**
     * Lists the names of the tasks that finalize taskName, resolved through the task's finalizedBy
     * dependencies.
     */
    private fun Project.finalizers(taskName: String) = tasks.getByName(taskName).let { it.finalizedBy.getDependencies(it) }.map { it.name }

    @Test
    fun `adds the block to build types and flavors, and the tasks to variants`() {
        val project = flavoredApp("assembleFreeRelease")
        (project.android.buildTypes + project.android.productFlavors).forEach { assertNotNull(crashExtension(it)) }
        for (variant in listOf("FreeDebug", "PaidDebug", "FreeRelease", "PaidRelease")) {
            assertNotNull(project.tasks.findByName("injectSolrarenMappingId$variant"))
            val upload = project.tasks.findByName("uploadSolrarenMappingFile$variant")
            // Debug variants expect no finalizer; release variants expect their own upload task,
            // whichever release variant was requested.
            val expected = if (variant.endsWith("Release")) listOf(upload?.name) else emptyList()
            assertEquals(expected, project.finalizers("assemble$variant"))
            assertEquals(expected, project.finalizers("bundle$variant"))
        }
        // When the requested tasks are only tasks or help, no upload finalizer is attached even to
        // release tasks.
        assertEquals(emptyList<String>(), flavoredApp("tasks").finalizers("assembleFreeRelease"))
        assertEquals(emptyList<String>(), flavoredApp("help").finalizers("bundlePaidRelease"))
    }

    @Test
    fun `writes the mapping ID and the telemetry of each variant`() {
        // With the upload switched off through the extra property, runTask still runs the upload
        // finalizer, but that finalizer returns without contacting a server.
        val project = androidProject(dir, properties = mapOf(ERROR_ANALYSIS_CRASH_UPLOAD_ENABLED_KEY to "false"))
        // A release ID is 36 characters of hex digits and dashes, while a debug ID must be empty.
        for ((variant, id) in listOf("Release" to Regex("[0-9a-f-]{36}"), "Debug" to Regex(""))) {
            // runTask copies this empty mapping file into the upload task's mappingFile before
            // running the finalizers.
            runTask(project, "assemble$variant", File(dir, "mapping.txt").apply { writeText("") })
            val generated = File(project.layout.buildDirectory.get().asFile, "generated/res")
            val mapping = File(generated, "injectSolrarenMappingId$variant/values/solraren_mapping_id.xml").readText()
            // The second alternative matches a self-closing string element, for which group 1 is
            // the empty string.
            val mappingId = Regex("<string [^>]*>([^<]*)</string>|<string [^>]*/>").find(mapping)!!.groupValues[1]
            assertTrue(id.matches(mappingId), mappingId)
            val telemetry = File(generated, "generateSolrarenCrashTelemetry$variant/values/solraren_crash_telemetry.xml").readText()
            assertTrue(telemetry.contains("<bool name=\"solraren_crash_telemetry_enabled\" tools:ignore=\"UnusedResources\">true</bool>"))
            // The telemetry string holds the variant name in lower case, for example "release".
            assertTrue(telemetry.contains("translatable=\"false\">${variant.lowercase()}</string>"), telemetry)
        }
    }

    @Test
    fun `disabled telemetry registers no telemetry task`() {
        val project = androidProject(dir) {
            // configure runs before the project is evaluated, so the flag is already false when
            // the variant tasks are registered.
            extensions.getByType(ErrorAnalysisCrashTelemetryExtension::class.java).enabled = false
        }
        assertTrue(project.tasks.names.none { it.startsWith("generateSolrarenCrashTelemetry") })
        assertNotNull(project.tasks.findByName("injectSolrarenMappingIdRelease"))
    }

    @Test
    fun `without the Android application plugin it adds nothing`() {
        // A plain project without androidProject, so no Android plugin is applied.
        val project = ProjectBuilder.builder().withProjectDir(dir).build()
        project.pluginManager.apply("com.solraren.error-analysis-crash")
        assertNull(project.extensions.findByName("errorAnalysisCrashTelemetry"))
        assertTrue(project.tasks.none { it.group == ErrorAnalysisCrashPlugin.TASK_GROUP_NAME })
    }
}
