package com.solraren.gradle.error.analysis.crash.tasks.inject

import com.solraren.gradle.error.analysis.crash.ErrorAnalysisCrashPlugin.Companion.ERROR_ANALYSIS_CRASH_PLUGIN
import com.solraren.gradle.error.analysis.crash.ErrorAnalysisCrashPlugin.Companion.INJECTED_RESOURCE_FILE
import org.gradle.api.DefaultTask
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.TaskAction
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * This task injects the provided [mappingFileId] into an xml Android resource file.
 * The file is written to the provided [resourcesDir] output directory, inside the `values` directory.
 * Example: `resourcesDir`/values/solraren_mapping_id.xml
 */
open class InjectMappingIdTask : DefaultTask() {

    /**
     * As a task input, a changed id makes the task out of date so the file is rewritten.
     */
    @get:Input
    val mappingFileId: Property<String> = project.objects.property(String::class.java)

    @get:OutputDirectory
    val resourcesDir: DirectoryProperty = project.objects.directoryProperty()

    private val logger: Logger = LoggerFactory.getLogger(ERROR_ANALYSIS_CRASH_PLUGIN)

    @TaskAction
    fun injectMappingId() {
        // Throws if no id has been set.
        val fileId = mappingFileId.get()
        // Writes under values/ with the same name as the resource it defines,
        // solraren_mapping_id.
        val resourceFile = resourcesDir.file(INJECTED_RESOURCE_FILE).get().asFile

        logger.debug("Executing $name: Injecting [$fileId] into file [${resourceFile.path}]")
        // The values subdirectory may not exist yet, and FileOutputStream cannot create it.
        resourceFile.parentFile?.mkdirs()

        InjectMappingIdWriter.injectMappingId(fileId, resourceFile)
    }
}
