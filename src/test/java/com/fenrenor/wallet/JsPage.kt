package com.fenrenor.wallet

import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Looper
import com.getcapacitor.MessageHandler
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowWebView

/**
 * Plays the web page's part under Robolectric: starts [MainActivity], posts calls to the bridge as Capacitor's
 * native-bridge.js does, and records every reply that comes back to the page.
 */
class JsPage {
    val controller: ActivityController<MainActivity>
    val activity: MainActivity
    val replies = mutableListOf<JSONObject>()
    private var seen: String? = null
    private var next = 0

    init {
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply {
            packageName = "com.android.webview"
            versionName = "124.0.6367.207"
        })
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
    }

    /** Posts `{methodName, options}` to plugin Diagnostics and returns its callbackId. */
    fun post(methodName: String, options: JSONObject = JSONObject()): String {
        val id = "cb${++next}"
        val msg = JSONObject().put("type", "message").put("callbackId", id).put("pluginId", "Diagnostics")
            .put("methodName", methodName).put("options", options)
        (shadowOf(activity.bridge.webView).getJavascriptInterface("androidBridge") as MessageHandler).postMessage(msg.toString())
        return id
    }

    /** Posts a call and returns its reply. */
    fun call(methodName: String, options: JSONObject = JSONObject()): JSONObject {
        val id = post(methodName, options)
        return await { it.optString("callbackId") == id }
    }

    /** Runs the main looper one task at a time, recording each reply, until one matches. */
    fun await(timeoutMs: Long = 10_000, match: (JSONObject) -> Boolean): JSONObject {
        val end = System.currentTimeMillis() + timeoutMs
        do {
            pump()
            replies.firstOrNull(match)?.let { return it }
            Thread.sleep(5)
        } while (System.currentTimeMillis() < end)
        throw AssertionError("no matching reply in $replies")
    }

    /** Runs the main looper's due tasks and records each script evaluated for the page. */
    fun pump() {
        val looper = shadowOf(Looper.getMainLooper())
        while (!looper.isIdle) {
            looper.runOneTask()
            val js = shadowOf(activity.bridge.webView).lastEvaluatedJavascript
            if (js != null && js !== seen) {
                seen = js
                if (js.startsWith(FROM_NATIVE)) replies += JSONObject(js.substring(FROM_NATIVE.length, js.length - 1))
            }
        }
    }

    /** The file shared by the next share sheet that was opened, as a receiving app reads it: its URI and text. */
    fun shared(): Pair<Uri, String>? {
        val chooser = shadowOf(activity).nextStartedActivity ?: return null
        val uri = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        return uri to activity.contentResolver.openInputStream(uri)!!.use { it.reader().readText() }
    }

    companion object {
        const val FROM_NATIVE = "window.Capacitor.fromNative("
    }
}
