package com.fenrenor.wallet

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * Robolectric keeps the collectors' and the store's objects from one test to the next, where a device starts a
 * new process: [fresh] forgets their per-process state.
 */
object TestProcess {
    private fun field(owner: Any, name: String) = owner.javaClass.getDeclaredField(name).apply { isAccessible = true }

    fun fresh() {
        (field(DiagCollectors, "bgThread").get(DiagCollectors) as HandlerThread?)?.quitSafely()
        mapOf("installed" to false, "firstActivitySeen" to false, "startedActivities" to 0, "backgroundAt" to 0L)
            .forEach { (name, value) -> field(DiagCollectors, name).set(DiagCollectors, value) }
        field(DiagStore, "dir").set(DiagStore, null)
        DiagStore.listener = null
    }

    /** Waits until the collectors' thread and then the store's writer have done what was queued. */
    fun settle() {
        val done = CountDownLatch(1)
        (field(DiagCollectors, "bg").get(DiagCollectors) as Handler).post { done.countDown() }
        done.await(10, TimeUnit.SECONDS)
        (field(DiagStore, "writer").get(DiagStore) as ExecutorService).submit {}.get()
    }

    /** The ring's lines, oldest first, once queued writes are done. */
    fun ring(ctx: Context): List<JSONObject> {
        settle()
        return (9 downTo 0).map { File(ctx.filesDir, "diag/diag.$it.jsonl") }.filter(File::exists)
            .flatMap { it.readLines() }.map(::JSONObject)
    }

    fun events(ctx: Context, ev: String) = ring(ctx).filter { it.optString("ev") == ev }
}
