package com.solraren.gradle.error.analysis.crash

import com.android.build.api.dsl.ApplicationExtension
import com.solraren.gradle.error.analysis.crash.extensions.ErrorAnalysisCrashExtension
import com.solraren.gradle.error.analysis.crash.tasks.upload.UploadMappingFileTask
import java.io.File
import kotlin.system.exitProcess
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.api.plugins.ExtensionAware
import org.gradle.testfixtures.ProjectBuilder

/**
 * Does Gradle's part in running this plugin, with Gradle's ProjectBuilder and the real Android
 * Gradle Plugin: no Gradle distribution or Android SDK is needed.
 *
 * Usage: <project dir> <credentials JSON> <mapping file> [task ...] [-Pkey=value ...]
 */
fun main(args: Array<String>) {
    val (dir, credentials, mapping) = args.take(3).map { File(it).absoluteFile }
    val (properties, taskNames) = args.drop(3).partition { it.startsWith("-P") }
    val project = androidProject(
        dir,
        taskNames.ifEmpty { listOf("assembleRelease") },
        properties.associate { it.removePrefix("-P").substringBefore('=') to it.substringAfter('=') },
    ) {
        crashExtension(android.buildTypes.getByName("release")).reactNativeCredentialsFile(credentials)
    }
    // Gradle's services keep a non-daemon thread alive after the build, so a failure exits too.
    try {
        project.gradle.startParameter.taskNames.forEach { runTask(project, it, mapping) }
    } catch (failure: Exception) {
        System.err.println("FAILED: ${failure.message}")
        exitProcess(1)
    }
    exitProcess(0)
}

val Project.android: ApplicationExtension get() = extensions.getByType(ApplicationExtension::class.java)

fun crashExtension(buildTypeOrFlavor: ExtensionAware): ErrorAnalysisCrashExtension =
    buildTypeOrFlavor.extensions.getByType(ErrorAnalysisCrashExtension::class.java)

/** Builds an app project with this plugin applied, runs [configure], and evaluates it. */
fun androidProject(
    dir: File,
    taskNames: List<String> = listOf("assembleRelease"),
    properties: Map<String, String> = emptyMap(),
    configure: Project.() -> Unit = {},
): Project {
    val localProperties = File(dir, "local.properties")
    if (!localProperties.exists()) {
        dir.mkdirs()
        localProperties.writeText("sdk.dir=${File(dir, "sdk").apply { mkdirs() }.absolutePath.replace("\\", "/")}\n")
    }
    val project = ProjectBuilder.builder().withProjectDir(dir).build()
    project.gradle.startParameter.setTaskNames(taskNames)
    properties.forEach { (key, value) -> project.extensions.extraProperties.set(key, value) }
    project.pluginManager.apply(ErrorAnalysisCrashPlugin.ANDROID_APP_PLUGIN)
    project.pluginManager.apply("com.solraren.error-analysis-crash")
    project.android.apply {
        namespace = "com.example.app"
        compileSdk = 34
        buildTypes.getByName("release").isMinifyEnabled = true
    }
    project.configure()
    with(project as ProjectInternal) {
        // ProjectInternal.evaluate() looks for a Gradle distribution; these are its steps.
        state.toBeforeEvaluate()
        state.toEvaluate()
        state.toAfterEvaluate()
        projectEvaluationBroadcaster.afterEvaluate(project, state)
        state.configured()
    }
    return project
}

/**
 * Runs [taskName] as Gradle would: the variant's resource tasks, then R8's part (copying [mapping]
 * to the variant's mapping file), then the task's finalizers. Returns the tasks it ran.
 */
fun runTask(project: Project, taskName: String, mapping: File): List<Task> {
    val requested = project.tasks.getByName(taskName)
    val variant = taskName.removePrefix("assemble").removePrefix("bundle")
    val ran = listOf("generateSolrarenCrashTelemetry", ErrorAnalysisCrashPlugin.INJECT_MAPPING_ID_TASK_NAME)
        .mapNotNull { project.tasks.findByName(it + variant) }
        .onEach(::execute)
    val finalizers = requested.finalizedBy.getDependencies(requested)
    finalizers.filterIsInstance<UploadMappingFileTask>().forEach { upload ->
        mapping.copyTo(upload.mappingFile.get().asFile, overwrite = true)
    }
    return ran + finalizers.onEach(::execute)
}

private fun execute(task: Task) {
    println("> Task :${task.name}")
    task.actions.forEach { it.execute(task) }
    task.outputs.files.asFileTree.forEach { println("    wrote ${it.path}") }
}
