/*
 * Checks the diagnostics collectors that start when the page loads. The tests drive Robolectric's
 * clock, activity lifecycle, frame metrics, battery and power shadows and exit-record list, then
 * read back stored events by name. Each test starts from a fresh process state through @Before.
 * Most set up system records before building a [JsPage], because the collectors read them when the
 * plugin loads. ShadowSystemClock moves in whole-second steps, so each window and sampling
 * boundary lands on a known second.
 */
package com.fenrenor.wallet

import android.app.Activity
import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.content.Intent
import android.os.BatteryManager
import android.os.PowerManager
import android.view.FrameMetrics
import java.nio.file.Files
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.FrameMetricsBuilder
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder
import org.robolectric.shadows.ShadowSystemClock

/** The collectors that loading the plugin installs, driven by Robolectric's clock and system records. */
@RunWith(RobolectricTestRunner::class)
class DiagCollectorsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun freshProcess() = TestProcess.fresh()

    private fun events(ev: String) = TestProcess.events(app, ev)

    @Test
    fun uncaughtExceptionIsWrittenAtOnceAndPassedOn() {
        var passedOn: Throwable? = null
        // The handler must be set before [JsPage] is built, so the one installed on load has this
        // one to pass the crash on to.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> passedOn = e }
        JsPage()
        val crash = IllegalStateException("sync failed for ann@example.org")
        // The installed handler is invoked directly rather than by throwing on a thread, so the
        // stored line can be checked as soon as the call returns.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), crash)
        assertEquals(crash, passedOn)
        val line = events("java_crash").single()
        assertEquals("err", line.getString("cat"))
        assertEquals("error", line.getString("lvl"))
        // The address in the crash message is expected back as [email], so crash text goes through
        // the same scrubbing as other lines.
        assertEquals("sync failed for [email]", line.getString("msg"))
    }

    @Test
    fun lifecycleTracksStartKindBackgroundAndForeground() {
        val page = JsPage()
        assertEquals(1, events("process_start").size)
        // The list holds only the two activities built here: the first is expected as cold and the
        // second as warm, and startKind keeps the latest.
        Robolectric.buildActivity(Activity::class.java).create()
        Robolectric.buildActivity(Activity::class.java).create()
        assertEquals(listOf("cold", "warm"), events("activity_created").map { it.getString("kind") })
        assertEquals("warm", DiagCollectors.startKind)

        page.controller.pause().stop()
        assertEquals(1, events("native_background").size)
        // Five seconds spent in the background should come back as away_ms of 5,000 on the next
        // foreground event.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5))
        page.controller.restart().resume()
        assertEquals(5_000, events("native_foreground").single().getLong("away_ms"))
        page.controller.pause().stop().destroy()
        assertEquals(1, events("activity_destroyed").size)
    }

    @Test
    fun exitRecordsNewerThanTheWatermarkAreReplayedOnce() {
        val prefs = app.getSharedPreferences("zkas_diag", Context.MODE_PRIVATE)
        // The watermark sits at 1,000, so the crash stamped exactly 1,000 is expected to be
        // skipped and only the records at 2,000 and 3,000 replayed.
        prefs.edit().putLong("last_exit_ts", 1_000).commit()
        val am = shadowOf(app.getSystemService(ActivityManager::class.java))
        listOf(
            1_000L to ApplicationExitInfo.REASON_CRASH,
            2_000L to ApplicationExitInfo.REASON_ANR,
            3_000L to ApplicationExitInfo.REASON_USER_REQUESTED,
        ).forEach { (ts, reason) ->
            am.addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder().setProcessName(app.packageName)
                .setTimestamp(ts).setReason(reason).setDescription("killed near 10.0.0.9")
                .setTraceInputStream("\"main\" waiting on 192.168.1.4".byteInputStream()).build())
        }
        JsPage()
        val exits = events("exit_info")
        // An ANR maps to warn and a user request to info, and the private address in both the
        // description and the trace head is expected as lan:.
        assertEquals(listOf("ANR" to "warn", "USER_REQUESTED" to "info"), exits.map { it.getString("reason") to it.getString("lvl") })
        assertTrue(exits[0].getString("description").startsWith("killed near lan:"))
        assertTrue(exits[0].getString("trace_head").startsWith("\"main\" waiting on lan:"))
        // After the replay, the watermark moves to the newest timestamp replayed, 3,000.
        assertEquals(3_000L, prefs.getLong("last_exit_ts", 0))

        // A second load over the same records should replay none, so the count stays at two.
        TestProcess.fresh()
        JsPage()
        assertEquals(2, events("exit_info").size)
    }

    @Test
    fun jankIsReportedPerTenSecondWindow() {
        JsPage()
        val window = Robolectric.buildActivity(Activity::class.java).create().get().window
        fun frame(ms: Long) = shadowOf(window).reportOnFrameMetricsAvailable(
            FrameMetricsBuilder().setMetric(FrameMetrics.DRAW_DURATION, ms * 1_000_000).build())
        // The 30 and 800 ms frames count as slow and the 800 ms one as frozen. The 5 ms frame at
        // ten seconds is expected in the same window, giving 4 frames, 2 slow, 50 percent.
        listOf(10L, 30L, 800L).forEach(::frame)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10))
        frame(5)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10))
        // This window has only a 5 ms frame, and at normal level its report is expected to stay
        // out of the store.
        frame(5)
        // At verbose, the next clean window is kept, as the info line jank[1] with no slow frames.
        DiagStore.setLevel(app, "verbose")
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10))
        frame(5)
        val jank = events("jank")
        assertEquals(listOf("warn", "info"), jank.map { it.getString("lvl") })
        assertEquals(listOf(4, 2, 1, 800, 10), listOf("frames", "slow", "frozen", "worst_ms", "window_s").map { jank[0].getInt(it) })
        assertEquals(50.0, jank[0].getDouble("slow_pct"), 0.0)
        assertEquals(0, jank[1].getInt("slow"))
    }

    @Test
    fun deviceIsSampledAfterTwentySecondsThenEveryMinute() {
        // A level of 45 on a scale of 50 should read as 90 percent, and a temperature of 312, in
        // tenths of a degree, as 31.2 °C.
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 45)
            .putExtra(BatteryManager.EXTRA_SCALE, 50).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
            .putExtra(BatteryManager.EXTRA_TEMPERATURE, 312))
        shadowOf(app.getSystemService(PowerManager::class.java)).setIsPowerSaveMode(true)
        JsPage()
        // The memory line reports the engine as up, so the engine starts before the clock moves,
        // and the finally block stops it again.
        EngineControl.startEngine("node.example:16110", Files.createTempDirectory("wallet").toString(), null)
        try {
            // Nothing is sampled at 19 seconds; the first memory and device lines are expected at
            // exactly 20.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(19))
            assertTrue(events("memory").isEmpty())
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
            assertEquals("up", events("memory").single().getString("engine_port"))
            val device = events("device").single()
            assertEquals(90, device.getInt("battery_pct"))
            assertTrue(device.getBoolean("charging") && device.getBoolean("power_save"))
            assertEquals(31.2, device.getDouble("battery_temp_c"), 0.0)
            assertTrue(device.has("thermal") && device.has("net"))
            // One minute later, a second device sample is expected.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(60))
            assertEquals(2, events("device").size)
            // While the level is off for the next minute, no sample is stored, so the memory count
            // is still two after the level returns to normal.
            DiagStore.setLevel(app, "off")
            ShadowSystemClock.advanceBy(Duration.ofSeconds(60))
            TestProcess.settle()
            DiagStore.setLevel(app, "normal")
            assertEquals(2, events("memory").size)
        } finally {
            EngineControl.stopEngine()
        }
    }
}
