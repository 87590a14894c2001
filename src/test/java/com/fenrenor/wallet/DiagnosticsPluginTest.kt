/*
 * Drives [DiagnosticsPlugin] as the web page would, posting bridge messages through [JsPage] and
 * reading both the replies and the stored ring. Each test starts from a fresh process and a newly
 * loaded page, so the ring first holds only process_start. Where a test then reads files on disk,
 * as the stats and export checks do, it calls TestProcess.settle first.
 */
package com.fenrenor.wallet

import android.content.Intent
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The plugin's jobs, called as the app's JavaScript calls them through the Capacitor bridge. */
@RunWith(RobolectricTestRunner::class)
class DiagnosticsPluginTest {
    private lateinit var page: JsPage
    /**
     * The ring is read anew on each use, so it reflects the stored lines at the moment of each
     * assertion.
     */
    private val ring get() = TestProcess.ring(page.activity)

    @Before
    fun start() {
        TestProcess.fresh()
        page = JsPage()
    }

    /**
     * org.json removes a key that is put with a null value, so a null pair leaves that option out.
     */
    private fun options(vararg pairs: Pair<String, Any?>) = JSONObject().apply { pairs.forEach { (k, v) -> put(k, v) } }

    @Test
    fun loadInstallsCollectorsAndForwardsEventsToLineListeners() {
        assertEquals(listOf("process_start"), ring.map { it.getString("ev") })
        // post is used, not call, so the test does not wait on a reply to addListener.
        page.post("addListener", options("eventName" to "line"))
        page.call("stats") // the plugin thread takes calls in order: addListener is registered once this replies
        // The private address in the emitted field should reach the listener already scrubbed to
        // lan:.
        DiagStore.emit("wallet", "synced", "info", mapOf("peer" to "10.0.0.7"))
        val line = page.await { it.optJSONObject("data")?.has("line") == true }.getJSONObject("data").getString("line")
        assertEquals("synced", JSONObject(line).getString("ev"))
        assertTrue(line.contains("lan:"))
    }

    @Test
    fun configReportsSaltLevelStartAndEnvironment() {
        // The salt in the reply should match the salt file on disk, with the default level normal
        // and a cold start for this first page.
        val data = page.call("config").getJSONObject("data")
        assertEquals(File(page.activity.filesDir, "diag/salt").readText(), data.getString("salt"))
        assertEquals("normal", data.getString("level"))
        assertTrue(data.getLong("procUptimeMs") >= 0)
        assertEquals("cold", data.getString("startKind"))
        assertEquals("files/diag", data.getString("dir"))
        val env = data.getJSONObject("env")
        assertEquals("android", env.getString("os"))
        assertEquals(35, env.getInt("sdk"))
        assertEquals("1.0", env.getString("app_version_name"))
        // The WebView name and version come from the package that [JsPage] registers before the
        // activity starts.
        assertEquals("com.android.webview 124.0.6367.207", env.getString("webview"))
        assertTrue(env.has("memory_class_mb") && env.has("net_native") && env.has("model"))
    }

    @Test
    fun appendStoresValidLinesScrubbedAndDropsTheRest() {
        val good = """{"src":"js","ev":"send","to":"ann@example.org"}"""
        // The 16 KiB line, the JSON array, the broken object and the plain text should all be
        // dropped. The call still reports success, and only the valid object is stored, scrubbed.
        val long = """{"pad":"${"x".repeat(16 * 1024)}"}"""
        val reply = page.call("append", options("lines" to JSONArray(listOf(good, long, "[1,2]", "{oops", "plain"))))
        assertTrue(reply.getBoolean("success"))
        assertEquals(listOf("process_start", "send"), ring.map { it.getString("ev") })
        assertEquals("[email]", ring.last().getString("to"))
        // An append with no lines also succeeds and stores nothing.
        assertTrue(page.call("append").getBoolean("success"))
        assertEquals(2, ring.size)
    }

    @Test
    fun setLevelGatesEventsAndPersists() {
        // At off, even an explicit emit is dropped. Pause and resume lines are expected only while
        // the level is verbose, not at normal.
        page.call("setLevel", options("level" to "off"))
        DiagStore.emit("app", "ignored")
        page.controller.pause().resume()
        page.call("setLevel", options("level" to "verbose"))
        page.controller.pause().resume()
        page.call("setLevel", options("level" to "normal"))
        page.controller.pause().resume()
        assertEquals(listOf("process_start", "activity_paused", "activity_resumed"), ring.map { it.getString("ev") })

        page.call("setLevel", options("level" to "verbose"))
        // The level should survive a fresh process, with init reading it back from storage.
        TestProcess.fresh()
        DiagStore.init(page.activity)
        assertEquals("verbose", DiagStore.levelName())
        // An unknown level name and a missing one both fall back to normal.
        page.call("setLevel", options("level" to "loud"))
        assertEquals("normal", DiagStore.levelName())
        page.call("setLevel", options("level" to "verbose"))
        page.call("setLevel")
        assertEquals("normal", DiagStore.levelName())
    }

    @Test
    fun statsAndClearCoverTheRing() {
        page.call("append", options("lines" to JSONArray(listOf("""{"ev":"a"}"""))))
        // Settling lets the append reach the file, so the reported byte count can be compared with
        // the ring file's length.
        TestProcess.settle()
        val ringFile = File(page.activity.filesDir, "diag/diag.0.jsonl")
        val stats = page.call("stats").getJSONObject("data")
        assertEquals(1, stats.getInt("files"))
        assertEquals(ringFile.length(), stats.getLong("bytes"))
        // Clearing should remove the ring files and empty the ring.
        page.call("clear")
        assertEquals(0, page.call("stats").getJSONObject("data").getInt("files"))
        assertTrue(ring.isEmpty())
    }

    @Test
    fun exportSharesTheBundleThroughTheFileProvider() {
        TestProcess.settle()
        val diag = File(page.activity.filesDir, "diag")
        // A rotated file gets an older line, and the current file gets a newer line followed by a
        // torn fragment.
        File(diag, "diag.1.jsonl").writeText("""{"ev":"older"}""" + "\n")
        File(diag, "diag.0.jsonl").appendText("""{"ev":"newer"}""" + "\ntorn {\n")
        page.post("addListener", options("eventName" to "line"))
        // The header is scrubbed and becomes the bundle's first line, and an exported event also
        // goes out to line listeners.
        assertEquals("""{"outcome":"shared"}""", page.call("export", options("header" to """{"node":"10.1.2.3"}""")).getString("data"))
        assertEquals("exported", JSONObject(page.await { it.optJSONObject("data")?.has("line") == true }
            .getJSONObject("data").getString("line")).getString("ev"))

        assertEquals(Intent.ACTION_CHOOSER, shadowOf(page.activity).peekNextStartedActivity().action)
        val (uri, text) = page.shared()!!
        assertEquals("com.fenrenor.wallet.fileprovider", uri.authority)
        val bundle = text.lines().filter(String::isNotEmpty).map(::JSONObject)
        assertTrue(bundle[0].getString("node").startsWith("lan:"))
        // The expected order is the rotated file's line first, then the current file in write
        // order, then an export_dropped line counting the one torn fragment.
        assertEquals(listOf("older", "process_start", "newer", "export_dropped"), bundle.drop(1).map { it.getString("ev") })
        assertEquals(1, bundle.last().getInt("lines"))

        // A header that is not JSON is replaced by an empty object as the bundle's first line.
        page.call("export", options("header" to "not json"))
        assertEquals("{}", page.shared()!!.second.lines().first())
    }
}
