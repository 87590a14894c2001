package com.fenrenor.wallet

/**
 * Start/stop, status and config bridge to the zkas_walletd_mobile engine.
 */
object EngineControl {

    /** The engine's port, or 0 if it can't be read. */
    @JvmStatic
    fun port(): Int = try { uniffi.zkas_walletd_mobile.port().toInt() and 0xFFFF } catch (_: Throwable) { 0 }

    /** Start the engine; returns its port, or 0 on failure. */
    @JvmStatic
    fun startEngine(node: String, walletDir: String, socks: String?): Int =
        try { uniffi.zkas_walletd_mobile.start(node, walletDir, null, socks).toInt() and 0xFFFF } catch (_: Throwable) { 0 }

    @JvmStatic
    @JvmOverloads
    fun stopEngine(ctx: android.content.Context? = null) {
        // Engine stop errors are swallowed so the foreground service below is still stopped.
        try { uniffi.zkas_walletd_mobile.stop() } catch (_: Throwable) {}
        // With a null ctx only the engine stops and the foreground service keeps running.
        if (ctx != null) EngineForegroundService.stop(ctx)
    }

    // ── Fast Sync config ────────────────────────────────────────────────────────
    // Persisted in the "zkas_bg_sync" pref file.

    /** Fast Sync defaults to on when nothing is stored. */
    private const val FAST_SYNC_KEY = "fast_sync"
    private const val CHAIN_FILES_URL_KEY = "chain_files_url"

    /** Persist the user's Fast Sync choice. */
    @JvmStatic
    fun storeFastSync(ctx: android.content.Context, on: Boolean) {
        ctx.getSharedPreferences("zkas_bg_sync", android.content.Context.MODE_PRIVATE)
            .edit().putBoolean(FAST_SYNC_KEY, on).apply()
    }

    /** Persist the user's chain-files mirror URL. */
    @JvmStatic
    fun storeChainFilesUrl(ctx: android.content.Context, url: String) {
        ctx.getSharedPreferences("zkas_bg_sync", android.content.Context.MODE_PRIVATE)
            .edit().putString(CHAIN_FILES_URL_KEY, url).apply()
    }

    /** Apply the saved Fast Sync config to the engine. */
    @JvmStatic
    fun applyFastSync(ctx: android.content.Context) {
        // All three functions must use the same "zkas_bg_sync" file name, or stored choices are
        // not read back.
        val sp = ctx.getSharedPreferences("zkas_bg_sync", android.content.Context.MODE_PRIVATE)
        // Reads true when nothing is stored.
        val on = sp.getBoolean(FAST_SYNC_KEY, true)
        try { uniffi.zkas_walletd_mobile.setFastSync(on) } catch (_: Throwable) {}
        // Each setting has its own try, so a failed setFastSync still applies the URL. A missing
        // URL is sent as an empty string.
        try { uniffi.zkas_walletd_mobile.setChainFilesUrl(sp.getString(CHAIN_FILES_URL_KEY, "") ?: "") } catch (_: Throwable) {}
    }

    /**
     * Report the device's heap class to the engine as its memory budget in MB: the large-heap class if set,
     * otherwise the standard class. No-op if the limit can't be read.
     */
    @JvmStatic
    fun reportMemoryBudget(ctx: android.content.Context) {
        try {
            val am = ctx.getSystemService(android.content.Context.ACTIVITY_SERVICE) as android.app.ActivityManager
            // The large-heap class wins when positive. For example, 512 is reported over a
            // standard 256.
            val mb = if (am.largeMemoryClass > 0) am.largeMemoryClass else am.memoryClass
            // mb is positive here, so toUInt cannot wrap. A limit of 0 reports nothing.
            if (mb > 0) uniffi.zkas_walletd_mobile.setMemoryBudgetMb(mb.toUInt())
        } catch (_: Throwable) {}
    }

    /**
     * Ask the engine to release memory; returns the bytes released, or 0 if the call fails.
     */
    @JvmStatic
    fun releaseMemory(): Long = try { uniffi.zkas_walletd_mobile.releaseMemory() } catch (_: Throwable) { 0L }
}
