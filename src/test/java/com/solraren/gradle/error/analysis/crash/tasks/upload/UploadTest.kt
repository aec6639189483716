/*
 * Tests the upload end to end against SymbolServerStub, which each test starts on a free port and
 * which stores each upload in symbols under its mapping ID. The cases are a real upload followed
 * by a repeat, bad and partial credentials, both ways of disabling the upload, and conflicts
 * between build type and flavor settings. The last two cases cover reading the credentials JSON,
 * and OauthHelper's errors against a small local HttpServer that gives bad answers.
 */
package com.solraren.gradle.error.analysis.crash.tasks.upload

import com.solraren.gradle.error.analysis.crash.ErrorAnalysisCrashPlugin.Companion.ERROR_ANALYSIS_CRASH_UPLOAD_ENABLED_KEY
import com.solraren.gradle.error.analysis.crash.android
import com.solraren.gradle.error.analysis.crash.androidProject
import com.solraren.gradle.error.analysis.crash.crashExtension
import com.solraren.gradle.error.analysis.crash.extensions.ErrorAnalysisCrashExtension
import com.solraren.gradle.error.analysis.crash.runTask
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import org.gradle.api.GradleException
import org.gradle.api.Project
import org.gradle.api.logging.LogLevel
import org.gradle.internal.logging.events.LogEvent
import org.gradle.internal.logging.slf4j.OutputEventListenerBackedLoggerContext
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.slf4j.LoggerFactory
import stubs.SymbolServerStub

class UploadTest {
    @TempDir
    lateinit var dir: File

    /**
     * Lazy because dir is injected only after the instance is built.
     */
    private val symbols by lazy { File(dir, "symbols") }
    /**
     * Lazy for the same reason; the file is written once, on first use.
     */
    private val mapping by lazy { File(dir, "mapping.txt").apply { writeText("com.example.Main -> a.a:\n") } }
    private lateinit var stub: SymbolServerStub

    @BeforeEach
    fun start() {
        // Port 0 lets the system choose a free port; stub.url reports the port actually bound.
        stub = SymbolServerStub(0, "client", "secret", 7, symbols).start()
    }

    @AfterEach
    fun stop() = stub.stop()

    /**
     * The default JSON matches the stub's client, secret and project. Passing secret changes only
     * the secret, and createTempFile gives each call a distinct file in dir.
     */
    private fun credentialsFile(
        secret: String = "secret",
        json: String = """{"android": {"clientId": "client", "clientSecret": "$secret", "projectId": 7, "uploadUrl": "${stub.url}"}}""",
    ) = File.createTempFile("credentials", ".json", dir).apply { writeText(json) }

    private fun releaseApp(secret: String = "secret", properties: Map<String, String> = emptyMap(), configure: Project.() -> Unit = {}) =
        androidProject(File(dir, "app"), properties = properties) {
            // The credentials go on the release build type only.
            crashExtension(android.buildTypes.getByName("release")).reactNativeCredentialsFile(credentialsFile(secret))
            configure()
        }

    @Test
    fun `uploads the mapping file under the injected ID, and again without failing`() {
        val project = releaseApp()
        // runTask returns the resource tasks followed by the finalizers, so last() is the upload
        // task.
        val upload = runTask(project, "assembleRelease", mapping).last()
        val injected = File(project.layout.buildDirectory.get().asFile, "generated/res/injectSolrarenMappingIdRelease/values/solraren_mapping_id.xml")
        // The mapping ID is taken from the generated XML by its 36-character pattern.
        val mappingId = Regex("[0-9a-f-]{36}").find(injected.readText())!!.value
        // The stub gunzips each upload before storing it, so equal text shows the file arrived
        // unchanged under that ID.
        assertEquals(mapping.readText(), File(symbols, mappingId).readText())

        val logs = mutableListOf<String>()
        // Swaps in a listener on Gradle's slf4j logger context and lowers the level to DEBUG, so
        // that a message logged at any level is captured.
        val logging = LoggerFactory.getILoggerFactory() as OutputEventListenerBackedLoggerContext
        val (level, listener) = logging.level to logging.outputEventListener
        logging.level = LogLevel.DEBUG
        logging.setOutputEventListener { event -> if (event is LogEvent) logs += event.message }
        try {
            // A second run of the same upload: the stub answers 409 because the ID's file already
            // exists, and the task must log LOG_ALREADY_UPLOADED instead of failing.
            upload.actions.forEach { it.execute(upload) }
        } finally {
            // Restored in finally so that later tests log normally even if the action throws.
            logging.level = level
            logging.setOutputEventListener(listener)
        }
        assertTrue(FileUploadHelper.LOG_ALREADY_UPLOADED in logs, logs.toString())
    }

    @Test
    fun `bad credentials fail the upload`() {
        // runTask executes actions directly, so the UploadError reaches the test with its own
        // type.
        val unauthorized = assertThrows(UploadError.Unauthorized::class.java) {
            runTask(releaseApp("wrong"), "assembleRelease", mapping)
        }
        assertTrue("HTTP 401" in unauthorized.message!! && "uploadCredentials" in unauthorized.message!!, unauthorized.message)

        val partial = releaseApp {
            // The JSON-loaded credentials are cleared first, so that only clientId is set.
            crashExtension(android.buildTypes.getByName("release")).uploadCredentials = null
            crashExtension(android.buildTypes.getByName("release")).uploadCredentials { clientId = "client" }
        }
        val missing = assertThrows(GradleException::class.java) { runTask(partial, "assembleRelease", mapping) }
        // Names appear in the task's fixed order: clientId, clientSecret, projectId, uploadUrl.
        assertEquals("Missing uploadCredentials for variant [release]: clientSecret, projectId, uploadUrl", missing.message)
    }

    @Test
    fun `a disabled upload sends nothing`() {
        // With the wrong secret, any request would fail the task.
        runTask(releaseApp("wrong", mapOf(ERROR_ANALYSIS_CRASH_UPLOAD_ENABLED_KEY to "false")), "assembleRelease", mapping)
        // The same check through the build type's own switch instead of the project property.
        runTask(
            releaseApp("wrong") { crashExtension(android.buildTypes.getByName("release")).mappingFileUploadEnabled = false },
            "assembleRelease",
            mapping,
        )
        // The stub's constructor creates symbols, so list() returns an empty array here rather
        // than null.
        assertEquals(emptyList<String>(), symbols.list()!!.toList())
    }

    @Test
    fun `build type and flavor settings must agree`() {
        // Free disables the upload, Paid repeats the build type's credentials file, Pro sets a
        // different clientId, and Lite sets nothing.
        val project = releaseApp {
            android.flavorDimensions += "tier"
            listOf("free", "paid", "pro", "lite").forEach { android.productFlavors.create(it) { dimension = "tier" } }
            crashExtension(android.productFlavors.getByName("free")).mappingFileUploadEnabled = false
            crashExtension(android.productFlavors.getByName("paid")).reactNativeCredentialsFile(credentialsFile())
            crashExtension(android.productFlavors.getByName("pro")).uploadCredentials { clientId = "other" }
        }
        // The conflict surfaces when getByName configures the task, and it may be wrapped in other
        // exceptions, so the check walks the chain of causes.
        for ((flavor, conflict) in listOf("Free" to "mappingUploadEnabled", "Pro" to "credentials")) {
            val error = assertThrows(Exception::class.java) { project.tasks.getByName("uploadSolrarenMappingFile${flavor}Release") }
            val causes = generateSequence<Throwable>(error) { it.cause }
            assertTrue(causes.any { it is GradleException && "Conflicting $conflict" in it.message!! }, causes.toList().toString())
        }
        // Paid agrees with the build type and Lite inherits from it, so both get the build type's
        // enabled flag and upload URL.
        for (flavor in listOf("Paid", "Lite")) {
            val upload = project.tasks.getByName("uploadSolrarenMappingFile${flavor}Release") as UploadMappingFileTask
            assertEquals(true, upload.uploadMappingFileEnabled.get())
            assertEquals(stub.url, upload.uploadCredentials.get().uploadUrl)
        }
    }

    @Test
    fun `reactNativeCredentialsFile reads the JSON and rejects a missing or malformed file`() {
        // The extension is used here without a project.
        val credentials = ErrorAnalysisCrashExtension().apply { reactNativeCredentialsFile(credentialsFile()) }.uploadCredentials!!
        assertEquals(
            listOf("client", "secret", 7, stub.url),
            listOf(credentials.clientId, credentials.clientSecret, credentials.projectId, credentials.uploadUrl),
        )
        // A missing file and truncated JSON both raise IllegalArgumentException.
        for (file in listOf(File(dir, "missing.json"), credentialsFile(json = """{"android": """))) {
            assertThrows(IllegalArgumentException::class.java) { ErrorAnalysisCrashExtension().reactNativeCredentialsFile(file) }
        }
    }

    @Test
    fun `the token request fails on a bad endpoint or answer`() {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // The body of /fail exercises sanitizeResponseBody: "boom\n\t trace " collapses to "boom
        // trace " (11 characters), and the 900 x's are cut so that the body totals 500 characters.
        val answers = mapOf("/text" to (200 to "not json"), "/empty" to (200 to "{}"), "/fail" to (500 to "boom\n\t trace " + "x".repeat(900)))
        answers.forEach { (path, answer) ->
            server.createContext("$path/v1/oauth/token") { exchange ->
                exchange.sendResponseHeaders(answer.first, 0)
                // A response length of 0 in sendResponseHeaders selects a chunked body, so the
                // body's size need not be known in advance.
                exchange.responseBody.use { it.write(answer.second.toByteArray()) }
            }
        }
        server.start()
        try {
            fun fail(path: String) =
                assertThrows(UploadError::class.java) { OauthHelper.requestAccessToken("c", "s", 1, "http://127.0.0.1:${server.address.port}$path") }
            assertTrue(fail("/text").let { it is UploadError.InvalidResponse && it.message!!.endsWith("Invalid JSON response: not json") })
            assertTrue(fail("/empty").let { it is UploadError.InvalidResponse && it.message!!.endsWith("No access_token found in the response") })
            val httpError = fail("/fail")
            assertTrue(httpError is UploadError.HttpError && "HTTP 500" in httpError.message!! && ": boom trace xxx" in httpError.message!!)
            // The bounded body keeps the whole message under 600 characters.
            assertTrue(httpError.message!!.length < 600, httpError.message)
            // "localhost" alone has no scheme, so it fails as an invalid endpoint before any
            // request is sent.
            assertTrue(assertThrows(UploadError::class.java) { OauthHelper.requestAccessToken("c", "s", 1, "localhost") } is UploadError.InvalidEndpoint)
        } finally {
            server.stop(0)
        }
    }
}
