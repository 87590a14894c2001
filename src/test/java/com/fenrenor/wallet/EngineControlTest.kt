/*
 * Runs [EngineControl] against the native bindings and reads back what the engine logged through
 * the logs function. @After stops the engine after every test, since a running engine makes a
 * later start return its existing port. Tests that compare the whole log call releaseMemory first,
 * so the log holds only their own lines.
 */
package com.fenrenor.wallet

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import java.io.File
import java.net.Socket
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemProperties
import uniffi.zkas_walletd_mobile.FfiConverterString
import uniffi.zkas_walletd_mobile.UniffiLib
import uniffi.zkas_walletd_mobile.UniffiRustCallStatus

/** EngineControl's jobs, through the real bindings and the engine stand-in. */
@RunWith(RobolectricTestRunner::class)
class EngineControlTest {
    private val app: Context get() = RuntimeEnvironment.getApplication()
    private val walletDir = Files.createTempDirectory("wallet").toFile()

    /** What the engine noted since the log was last released. */
    private fun engineLog(): String =
        FfiConverterString.lift(UniffiLib.INSTANCE.uniffi_zkas_walletd_mobile_fn_func_logs(UniffiRustCallStatus()))

    @After
    fun stop() = EngineControl.stopEngine()

    @Test
    fun startEngineListensAndPortFollowsIt() {
        // The socks address given here should appear in the engine log.
        val port = EngineControl.startEngine("node.example:16110", walletDir.path, "127.0.0.1:9050")
        assertTrue(port > 0)
        Socket("127.0.0.1", port).close()
        assertEquals(port, EngineControl.port())
        // A second start without socks returns the same port while the engine runs.
        assertEquals(port, EngineControl.startEngine("node.example:16110", walletDir.path, null))
        assertTrue(engineLog().contains("start node=node.example:16110 wallet_dir=${walletDir.path} socks=127.0.0.1:9050"))
        EngineControl.stopEngine()
        assertEquals(0, EngineControl.port())
    }

    @Test
    fun startEngineRefusesBadCalls() {
        // An empty node address and a wallet folder that does not exist are both refused with port
        // 0, and no engine is left running.
        assertEquals(0, EngineControl.startEngine("", walletDir.path, null))
        assertEquals(0, EngineControl.startEngine("node.example:16110", File(walletDir, "missing").path, null))
        assertEquals(0, EngineControl.port())
    }

    @Test
    fun stopEngineWithContextAlsoStopsTheService() {
        EngineControl.startEngine("node.example:16110", walletDir.path, null)
        // With a context, stopping also asks Android to stop [EngineForegroundService], which the
        // shadow records as the next stopped service.
        EngineControl.stopEngine(app)
        assertEquals(0, EngineControl.port())
        assertEquals(ComponentName(app, EngineForegroundService::class.java), shadowOf(app as android.app.Application).nextStoppedService.component)
    }

    @Test
    fun applyFastSyncHandsTheStoredChoiceOrTheDefaults() {
        EngineControl.releaseMemory()
        EngineControl.applyFastSync(app)
        // With nothing stored, fast sync is handed on as on with no chain files URL. The stored
        // choice and URL replace these on the next apply.
        assertEquals("fast_sync=on\nchain_files_url=\n", engineLog())
        EngineControl.storeFastSync(app, false)
        EngineControl.storeChainFilesUrl(app, "https://chain.example/files")
        EngineControl.releaseMemory()
        EngineControl.applyFastSync(app)
        assertEquals("fast_sync=off\nchain_files_url=https://chain.example/files\n", engineLog())
    }

    @Test
    fun reportMemoryBudgetPrefersTheLargeHeapClass() {
        shadowOf(app.getSystemService(ActivityManager::class.java)).setMemoryClass(256)
        // A heapsize of 512m with a memory class of 256 gives a budget of 512. At 0m, the budget
        // falls back to the 256 memory class.
        ShadowSystemProperties.override("dalvik.vm.heapsize", "512m")
        EngineControl.releaseMemory()
        EngineControl.reportMemoryBudget(app)
        ShadowSystemProperties.override("dalvik.vm.heapsize", "0m")
        EngineControl.reportMemoryBudget(app)
        assertEquals("memory_budget_mb=512\nmemory_budget_mb=256\n", engineLog())
    }

    @Test
    fun releaseMemoryReturnsTheBytesFreed() {
        EngineControl.applyFastSync(app)
        // The first release after applyFastSync reports a positive count, and an immediate second
        // release returns 0.
        assertTrue(EngineControl.releaseMemory() > 0)
        assertEquals(0L, EngineControl.releaseMemory())
    }
}
