package com.fenrenor.wallet

import android.content.Context
import android.os.Build
import android.os.Process
import android.os.SystemClock
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONObject

/**
 * Structured on-device diagnostics. A fixed-size ring of JSONL files, every
 * line scrubbed by [DiagRedact] before it is written.
 *
 * [emit] may be called from any thread (writes post to a single-thread
 * background writer); [emitSync] writes on the calling thread.
 */
object DiagStore {
    const val OFF = 0
    const val NORMAL = 1
    const val VERBOSE = 2
    private const val FILES = 10
    private const val FILE_BYTES = 2L * 1024 * 1024
    const val TAG = "ZKasDiag"
    private const val MAX_LINE = 16 * 1024
    private const val PREFS = "zkas_diag"

    @Volatile
    private var dir: File? = null

    @Volatile
    private var debuggable: Boolean = false

    @Volatile
    var level: Int = NORMAL
        private set

    private val seq = AtomicLong(0)
    private val writer = Executors.newSingleThreadExecutor { r -> Thread(r, "diag-writer").apply { isDaemon = true } }
    private val lock = Any()

    lateinit var sid: String
        private set

    // Resolved lazily on first use.
    val processStart: Long by lazy {
        // Process start time needs SDK 24; older devices fall back to now.
        if (Build.VERSION.SDK_INT >= 24) Process.getStartElapsedRealtime() else SystemClock.elapsedRealtime()
    }

    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own instance.
     */
    private val iso: ThreadLocal<SimpleDateFormat> = object : ThreadLocal<SimpleDateFormat>() {
        override fun initialValue(): SimpleDateFormat =
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }
    }

    private fun hex(bytes: Int): String {
        val b = ByteArray(bytes).also { SecureRandom().nextBytes(it) }
        return b.joinToString("") { "%02x".format(it.toInt() and 0xFF) }
    }

    /** Open the store under filesDir/diag and mint the session id. Idempotent.
     *  Does not touch [processStart]. */
    @JvmStatic
    @Synchronized
    fun init(ctx: Context) {
        if (dir != null) return
        val root = File(ctx.filesDir, "diag").apply { mkdirs() }
        // A corrupt or missing salt file is regenerated.
        val saltFile = File(root, "salt")
        var salt = saltFile.takeIf { it.exists() }?.readText()?.trim()
        // 32 hex characters is 16 random bytes; any other length counts as corrupt.
        if (salt == null || salt.length != 32) {
            salt = hex(16)
            saltFile.writeText(salt)
        }
        DiagRedact.salt = salt
        level = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt("level", NORMAL)
        debuggable = (ctx.applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0
        // 6 bytes give a 12-character id, minted once per process because init is idempotent.
        sid = hex(6)
        // Assigned last so that a non-null dir implies sid and the salt are set; emit checks dir
        // before envelope reads the lateinit sid.
        dir = root
    }

    /** Hex salt used by [DiagRedact]. */
    fun salt(): String = DiagRedact.salt

    /** Set + persist the artifact level. */
    fun setLevel(ctx: Context, name: String) {
        // Any unrecognised name falls back to NORMAL.
        level = when (name) {
            "off" -> OFF
            "verbose" -> VERBOSE
            else -> NORMAL
        }
        // apply() persists asynchronously; the in-memory level takes effect at once.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt("level", level).apply()
    }

    fun levelName(): String = when (level) {
        OFF -> "off"
        VERBOSE -> "verbose"
        else -> "normal"
    }

    private fun file(i: Int) = File(dir, "diag.$i.jsonl")

    private fun writeLines(lines: List<String>) {
        val d = dir ?: return
        synchronized(lock) {
            val cur = File(d, "diag.0.jsonl")
            // Size is checked only before a write, so diag.0 can pass 2 MiB by one batch; the ring
            // holds about 10 × 2 MiB = 20 MiB.
            if (cur.exists() && cur.length() >= FILE_BYTES) {
                // Rotate: drop the oldest file and shift the rest up by one.
                file(FILES - 1).delete()
                // Runs downward so each rename target has already been moved or deleted; going
                // upward would overwrite newer files.
                for (i in FILES - 2 downTo 0) {
                    file(i).renameTo(file(i + 1))
                }
            }
            // Write failures are ignored.
            runCatching {
                FileOutputStream(cur, true).use { out ->
                    val sb = StringBuilder()
                    for (l in lines) sb.append(l).append('\n')
                    out.write(sb.toString().toByteArray(Charsets.UTF_8))
                }
            }
        }
    }

    private fun envelope(cat: String, ev: String, lvl: String, fields: Map<String, Any?>): String {
        val o = JSONObject()
        o.put("t", iso.get().format(Date()))
        // Milliseconds since process start; below SDK 24 this counts from the first read of
        // processStart.
        o.put("m", SystemClock.elapsedRealtime() - processStart)
        o.put("src", "android")
        o.put("sid", sid)
        o.put("seq", seq.incrementAndGet())
        o.put("lvl", lvl)
        o.put("cat", cat)
        o.put("ev", ev)
        // Typed call sites must not clobber the envelope.
        for ((k, v) in fields) if (v != null && !o.has(k)) o.put(k, v)
        // Scrub the serialised line before it reaches disk.
        return DiagRedact.scrub(o.toString(), Int.MAX_VALUE)
    }

    /** Record one structured event. [verbose] events drop below level=verbose. */
    @JvmStatic
    @JvmOverloads
    fun emit(cat: String, ev: String, lvl: String = "info", fields: Map<String, Any?> = emptyMap(), verbose: Boolean = false) {
        if (dir == null || level == OFF) return
        if (verbose && level != VERBOSE) return
        // If an event cannot be built it is silently lost.
        val line = try { envelope(cat, ev, lvl, fields) } catch (t: Throwable) { return }
        if (debuggable) Log.d(TAG, line)
        // Logcat and the listener see the line before it reaches disk; a listener failure never
        // blocks the write.
        listener?.let { runCatching { it(line) } }
        writer.execute { writeLines(listOf(line)) }
    }

    /** Synchronous emit — the process may die immediately after. */
    fun emitSync(cat: String, ev: String, lvl: String, fields: Map<String, Any?>) {
        if (dir == null || level == OFF) return
        val line = try { envelope(cat, ev, lvl, fields) } catch (t: Throwable) { return }
        if (debuggable) Log.e(TAG, line)
        // Writes on the calling thread, and may wait on the lock behind a queued background write.
        writeLines(listOf(line))
    }

    /**
     * Append pre-serialised JSONL lines. Each line is re-validated and
     * re-scrubbed here before it is written.
     */
    fun append(lines: List<String>) {
        if (dir == null || level == OFF) return
        // Overlong lines are dropped before any JSON parsing.
        val kept = lines.asSequence()
            .filter { it.length <= MAX_LINE }
            .filter { it.startsWith("{") && runCatching { JSONObject(it) }.isSuccess }
            .map { DiagRedact.scrub(it, Int.MAX_VALUE) }
            .toList()
        if (kept.isEmpty()) return
        if (debuggable && level == VERBOSE) kept.forEach { Log.v(TAG, it) }
        writer.execute { writeLines(kept) }
    }

    // Optional observer of each emitted line.
    @Volatile
    var listener: ((String) -> Unit)? = null

    fun clear() {
        synchronized(lock) {
            // Writes already queued on the writer will recreate diag.0 after this.
            for (i in 0 until FILES) file(i).delete()
        }
    }

    /**
     * Returns the number of existing ring files and their total bytes, read without the lock.
     */
    fun stats(): Pair<Int, Long> {
        var n = 0
        var bytes = 0L
        for (i in 0 until FILES) {
            val f = file(i)
            if (f.exists()) {
                n++
                bytes += f.length()
            }
        }
        return Pair(n, bytes)
    }

    /**
     * Assemble the export: a meta header line (scrubbed again if it parses
     * as JSON, otherwise `{}`), then every ring file oldest-first. Lines that
     * are not a single `{...}` object are dropped and counted.
     */
    fun buildExport(ctx: Context, header: String): File {
        val exportDir = File(ctx.cacheDir, "diag-export").apply { mkdirs() }
        // Remove any earlier export.
        exportDir.listFiles()?.forEach { it.delete() }
        // Filename stamp in UTC.
        val stamp = SimpleDateFormat("yyyy-MM-dd'T'HH-mm-ss", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }.format(Date())
        val out = File(exportDir, "zkas-diagnostics-$stamp.jsonl")
        var dropped = 0
        // Holding the ring lock keeps a rotation from renaming files while they are being read.
        synchronized(lock) {
            FileOutputStream(out).use { o ->
                o.write((if (runCatching { JSONObject(header) }.isSuccess)
                    DiagRedact.scrub(header, Int.MAX_VALUE) else "{}").plus("\n").toByteArray(Charsets.UTF_8))
                // The highest index is the oldest file, so this writes oldest-first.
                for (i in FILES - 1 downTo 0) {
                    val f = file(i)
                    if (!f.exists()) continue
                    f.useLines { lines ->
                        for (line in lines) {
                            val kept = exportLine(line)
                            if (kept != null) o.write("$kept\n".toByteArray(Charsets.UTF_8))
                            else if (line.isNotEmpty()) dropped++
                        }
                    }
                }
                if (dropped > 0) {
                    // Fixed text plus a count, so it is written without scrubbing.
                    o.write("""{"src":"android","cat":"diag","ev":"export_dropped","lines":$dropped}""".plus("\n").toByteArray(Charsets.UTF_8))
                }
            }
        }
        return out
    }

    /**
     * A ring line may enter an export only if, with NUL characters removed
     * and trimmed, it starts with `{` and ends with `}`. Returns the cleaned
     * line, or null if it does not qualify.
     */
    @JvmStatic
    fun exportLine(line: String): String? {
        // The brace check applies to the line after NUL characters are removed.
        val l = if ('\u0000' in line) line.replace("\u0000", "") else line
        val trimmed = l.trim()
        if (trimmed.length < 2 || trimmed[0] != '{' || trimmed[trimmed.length - 1] != '}') return null
        return trimmed
    }
}
