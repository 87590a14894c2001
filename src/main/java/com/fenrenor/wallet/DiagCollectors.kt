/*
 * Installs the process's passive diagnostics once and sends every observation to DiagStore as an
 * event with a category, a name and a level. install initialises DiagStore, starts one background
 * HandlerThread, chains a crash handler in front of the previous one, and registers activity
 * lifecycle callbacks that count started activities to detect background and foreground switches.
 * The lifecycle fields are changed only from those callbacks. Exit-record replay, the periodic
 * device sample and per-activity frame-metrics delivery all run on the background handler, so they
 * need install to have run first.
 */
package com.fenrenor.wallet

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.app.ApplicationExitInfo
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.Debug
import android.os.Handler
import android.os.HandlerThread
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log
import android.view.FrameMetrics

/**
 * Native-side passive collectors, installed once per process:
 *  - crash capture (uncaught Java exceptions, written synchronously)
 *  - periodic device sample (memory / battery / thermal / net / power)
 *  - native app-lifecycle breadcrumbs (foreground latency, start kind)
 *  - Android-11 ApplicationExitInfo (past process death causes, so the
 *    next launch can report them; ANR trace heads are read from the
 *    system's own records)
 *  - JankStats-lite via the Window frame metrics callback on Android 7+
 *    (feature-gated: silently absent on older / unsupported)
 */
object DiagCollectors {
  /**
   * Set once and never cleared, so every later install call returns immediately.
   */
  private var installed = false
  /**
   * Stays null until install runs, and attachFrameMetrics quietly skips activities while it is
   * null.
   */
  private var bgThread: HandlerThread? = null
  private var bg: Handler? = null

  // lifecycle
  private var startedActivities = 0
  /**
   * Zero means the process has not gone to the background yet, which keeps a foreground event from
   * being sent on first launch.
   */
  private var backgroundAt = 0L
  private var firstActivitySeen = false
  @Volatile var startKind = "cold" // cold | warm
    private set

  @JvmStatic
  @Synchronized
  fun install(app: Application) {
    if (installed) return
    installed = true
    DiagStore.init(app)
    // The looper exists only after start(), so the Handler has to be built after the thread
    // starts.
    bgThread = HandlerThread("diag-collect").also { it.start() }
    bg = Handler(bgThread!!.looper)

    // 1) Crash capture — chain in front of the existing default handler,
    // which is still invoked afterwards. The event is written synchronously
    // (emitSync) because the process is about to die.
    val previous = Thread.getDefaultUncaughtExceptionHandler()
    // runCatching means a failed write still passes control to the previous handler.
    Thread.setDefaultUncaughtExceptionHandler { t, e ->
      runCatching {
        DiagStore.emitSync(
          "err", "java_crash", "error",
          mapOf(
            "thread" to t.name,
            "err" to e.javaClass.name,
            "msg" to DiagRedact.scrub(e.message ?: "", 500),
            "stack" to DiagRedact.scrub(Log.getStackTraceString(e), 6000),
          ),
        )
      }
      // When no previous handler existed, nothing else runs after the event is written.
      previous?.uncaughtException(t, e)
    }

    // 2) Process start summary.
    DiagStore.emit(
      "app", "process_start", "info",
      mapOf(
        "since_process_start_ms" to SystemClock.elapsedRealtime() - DiagStore.processStart,
        "importance" to processImportance(app),
      ),
    )

    // 3) Lifecycle breadcrumbs.
    app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
      // Emits the event and attaches frame metrics, so each created activity gets its own
      // FrameWindow.
      override fun onActivityCreated(a: Activity, s: Bundle?) {
        if (!firstActivitySeen) {
          firstActivitySeen = true
          startKind = "cold"
        } else startKind = "warm"
        DiagStore.emit(
          "app", "activity_created", "info",
          mapOf(
            "kind" to startKind,
            "restored_state" to (s != null),
            "since_process_start_ms" to SystemClock.elapsedRealtime() - DiagStore.processStart,
          ),
        )
        attachFrameMetrics(a)
      }
      override fun onActivityStarted(a: Activity) {
        // The post-increment returns the old count. Zero means this is the first visible activity.
        // For example, stopping at 100000 and starting at 103500 gives away_ms 3500.
        val was = startedActivities++
        if (was == 0 && backgroundAt > 0) {
          DiagStore.emit(
            "app", "native_foreground", "info",
            mapOf("away_ms" to (SystemClock.elapsedRealtime() - backgroundAt)),
          )
        }
      }
      override fun onActivityResumed(a: Activity) {
        DiagStore.emit("app", "activity_resumed", verbose = true)
      }
      override fun onActivityPaused(a: Activity) {
        DiagStore.emit("app", "activity_paused", verbose = true)
      }
      override fun onActivityStopped(a: Activity) {
        // The pre-decrement is tested first, then the count is clamped so an unmatched stop cannot
        // leave it below zero.
        if (--startedActivities <= 0) {
          startedActivities = 0
          backgroundAt = SystemClock.elapsedRealtime()
          DiagStore.emit("app", "native_background")
        }
      }
      override fun onActivityDestroyed(a: Activity) {
        DiagStore.emit(
          "app", "activity_destroyed", "info",
          mapOf("finishing" to a.isFinishing),
        )
      }
      override fun onActivitySaveInstanceState(a: Activity, outState: Bundle) {}
    })

    // 4) ApplicationExitInfo replay. Only NEW exits since the last
    // processed timestamp are emitted.
    bg?.post { reportExits(app) }

    // 5) Periodic device sample: first after 20 s, then every minute.
    bg?.postDelayed(object : Runnable {
      override fun run() {
        runCatching { sample(app) }
        bg?.postDelayed(this, 60_000)
      }
    }, 20_000)
  }

  /**
   * Reads this process's importance. Returns null if the call throws.
   */
  private fun processImportance(ctx: Context): Int? = runCatching {
    val info = ActivityManager.RunningAppProcessInfo()
    ActivityManager.getMyMemoryState(info)
    info.importance
  }.getOrNull()

  /**
   * Replays ApplicationExitInfo records newer than the persisted watermark.
   */
  private fun reportExits(ctx: Context) {
    // ApplicationExitInfo needs API 30, so older devices report no exits.
    if (Build.VERSION.SDK_INT < 30) return
    runCatching {
      val prefs = ctx.getSharedPreferences("zkas_diag", Context.MODE_PRIVATE)
      // The watermark is the newest exit timestamp already reported. At 0 every returned record
      // counts as new.
      val lastTs = prefs.getLong("last_exit_ts", 0)
      val am = ctx.getSystemService(ActivityManager::class.java)
      // A pid of 0 asks for all of this package's processes, and at most 16 records are returned.
      val list = am.getHistoricalProcessExitReasons(ctx.packageName, 0, 16)
      var newest = lastTs
      // Records are walked oldest first. Anything at or below the watermark is skipped, so each
      // exit is sent once.
      for (e in list.sortedBy { it.timestamp }) {
        if (e.timestamp <= lastTs) continue
        newest = maxOf(newest, e.timestamp)
        val desc = e.description ?: ""
        val extra = mutableMapOf<String, Any?>(
          "reason" to reasonName(e.reason),
          "status" to e.status,
          "importance" to e.importance,
          "pss_mb" to (e.pss / 1024),
          "rss_mb" to (e.rss / 1024),
          "at" to e.timestamp,
          "ago_s" to ((System.currentTimeMillis() - e.timestamp) / 1000),
          "description" to DiagRedact.scrub(desc, 300),
        )
        // ANR traces: first lines only, scrubbed like everything else and
        // hard-truncated.
        if (e.reason == ApplicationExitInfo.REASON_ANR) {
          runCatching {
            // Trace streams can be null. Only the first 60 lines are read before scrubbing.
            e.traceInputStream?.use { st ->
              val head = st.bufferedReader().useLines { it.take(60).joinToString("\n") }
              extra["trace_head"] = DiagRedact.scrub(head, 6000)
            }
          }
        }
        // Abnormal deaths are sent as warn and every other reason as info.
        val level = when (e.reason) {
          ApplicationExitInfo.REASON_LOW_MEMORY,
          ApplicationExitInfo.REASON_SIGNALED,
          ApplicationExitInfo.REASON_CRASH,
          ApplicationExitInfo.REASON_CRASH_NATIVE,
          ApplicationExitInfo.REASON_ANR,
          ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE, -> "warn"
          else -> "info"
        }
        DiagStore.emit("app", "exit_info", level, extra)
      }
      // The watermark is saved only after the whole loop. If an exception stops the loop, nothing
      // is saved and the same records are sent again on the next replay.
      if (newest > lastTs) prefs.edit().putLong("last_exit_ts", newest).apply()
    }
  }

  /**
   * Unlisted codes keep their number, for example "UNKNOWN(99)".
   */
  private fun reasonName(r: Int): String = when (r) {
    ApplicationExitInfo.REASON_ANR -> "ANR"
    ApplicationExitInfo.REASON_CRASH -> "CRASH_JAVA"
    ApplicationExitInfo.REASON_CRASH_NATIVE -> "CRASH_NATIVE"
    ApplicationExitInfo.REASON_DEPENDENCY_DIED -> "DEPENDENCY_DIED"
    ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "EXCESSIVE_RESOURCE_USAGE"
    ApplicationExitInfo.REASON_EXIT_SELF -> "EXIT_SELF"
    ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "INITIALIZATION_FAILURE"
    ApplicationExitInfo.REASON_LOW_MEMORY -> "LOW_MEMORY"
    ApplicationExitInfo.REASON_OTHER -> "OTHER"
    ApplicationExitInfo.REASON_PERMISSION_CHANGE -> "PERMISSION_CHANGE"
    ApplicationExitInfo.REASON_SIGNALED -> "SIGNALED"
    ApplicationExitInfo.REASON_USER_REQUESTED -> "USER_REQUESTED"
    ApplicationExitInfo.REASON_USER_STOPPED -> "USER_STOPPED"
    else -> "UNKNOWN($r)"
  }

  /**
   * Counters for one activity's current aggregation window. They are changed only by that
   * activity's frame listener on the background handler.
   */
  private class FrameWindow {
    var frames = 0
    var slow = 0      // > 16.7 ms (missed a frame)
    var frozen = 0    // > 700 ms
    var worstMs = 0.0
    var startedAt = SystemClock.elapsedRealtime()
  }

  /** JankStats-lite: 10-second aggregates instead of per-frame events. */
  private fun attachFrameMetrics(a: Activity) {
    // Frame metrics listeners need API 24.
    if (Build.VERSION.SDK_INT < 24) return // feature-gated
    val handler = bg ?: return
    val w = FrameWindow()
    runCatching {
      a.window.addOnFrameMetricsAvailableListener({ _, fm, _ ->
        val totalNs = fm.getMetric(FrameMetrics.TOTAL_DURATION)
        // For example, 25000000 ns is 25.0 ms, which counts as slow but not frozen.
        val ms = totalNs / 1e6
        w.frames++
        if (ms > 16.7) w.slow++
        if (ms > 700.0) w.frozen++
        if (ms > w.worstMs) w.worstMs = ms
        val now = SystemClock.elapsedRealtime()
        // A window closes only when a frame arrives, so after an idle stretch window_s can be well
        // above 10.
        if (now - w.startedAt >= 10_000) {
          // verbose also reports windows without slow frames
          if (w.slow > 0 || DiagStore.level == DiagStore.VERBOSE) {
            // slow_pct keeps one decimal. With 7 slow frames out of 600, round(11.67) is 12,
            // giving 1.2. maxOf guards against dividing by zero.
            DiagStore.emit(
              "perf", "jank", if (w.frozen > 0) "warn" else "info",
              mapOf(
                "frames" to w.frames,
                "slow" to w.slow,
                "frozen" to w.frozen,
                "slow_pct" to (Math.round(w.slow * 1000.0 / maxOf(1, w.frames)) / 10.0),
                "worst_ms" to Math.round(w.worstMs),
                "window_s" to ((now - w.startedAt) / 1000),
              ),
            )
          }
          // Counters reset whether or not an event was sent, so each window is measured
          // separately.
          w.frames = 0; w.slow = 0; w.frozen = 0; w.worstMs = 0.0
          w.startedAt = now
        }
      }, handler)
    }
  }

  /**
   * Runs on the background thread about every minute. When the level is OFF it sends nothing, but
   * the next run is still scheduled.
   */
  private fun sample(ctx: Context) {
    // off: sampling disabled
    if (DiagStore.level == DiagStore.OFF) return
    val mi = Debug.MemoryInfo()
    Debug.getMemoryInfo(mi)
    val runtime = Runtime.getRuntime()
    // Heap in use is the allocated heap minus its free part, not the maximum heap.
    val javaUsed = runtime.totalMemory() - runtime.freeMemory()
    DiagStore.emit(
      "perf", "memory", "info",
      mapOf(
        "pss_mb" to (mi.totalPss / 1024),
        "java_heap_mb" to (javaUsed / (1024 * 1024)),
        "java_heap_max_mb" to (runtime.maxMemory() / (1024 * 1024)),
        "native_heap_mb" to (Debug.getNativeHeapAllocatedSize() / (1024 * 1024)),
        "engine_port" to if (EngineControl.port() > 0) "up" else null,
      ),
    )
    // A null receiver only reads the sticky battery broadcast and registers nothing. It may return
    // null, and then no battery fields are sent.
    val bi = ctx.registerReceiver(
      null, IntentFilter(Intent.ACTION_BATTERY_CHANGED),
    )
    val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
    val dev = mutableMapOf<String, Any?>()
    if (bi != null) {
      val level = bi.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
      val scale = bi.getIntExtra(BatteryManager.EXTRA_SCALE, 100)
      val status = bi.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
      // For example, level 45 with scale 50 gives 90. A missing level or a zero scale gives null.
      dev["battery_pct"] = if (level >= 0 && scale > 0) level * 100 / scale else null
      dev["charging"] = status == BatteryManager.BATTERY_STATUS_CHARGING ||
        status == BatteryManager.BATTERY_STATUS_FULL
      // The extra is in tenths of a degree, so 312 becomes 31.2. Int.MIN_VALUE marks it as absent.
      dev["battery_temp_c"] = bi.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Int.MIN_VALUE)
        .takeIf { it != Int.MIN_VALUE }?.let { it / 10.0 }
    }
    dev["power_save"] = pm.isPowerSaveMode
    // currentThermalStatus needs API 29.
    if (Build.VERSION.SDK_INT >= 29) dev["thermal"] = pm.currentThermalStatus
    dev["net"] = networkType(ctx)
    DiagStore.emit("perf", "device", "info", dev)
  }

  /**
   * VPN is checked first, so a network that has both VPN and another transport reports "vpn". The
   * returns inside the inline runCatching leave the whole function with "none", and any exception
   * gives "unknown".
   */
  fun networkType(ctx: Context): String = runCatching {
    val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val net = cm.activeNetwork ?: return "none"
    val caps = cm.getNetworkCapabilities(net) ?: return "none"
    when {
      caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "vpn"
      caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
      caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
      caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
      else -> "other"
    }
  }.getOrDefault("unknown")
}
