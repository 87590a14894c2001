package com.fenrenor.wallet

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import android.webkit.WebView

import androidx.core.content.FileProvider

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

/**
 * Capacitor JS bridge for on-device diagnostic logs. Stores the lines handed over from JS in DiagStore and, on
 * [export], shares the built bundle via the share sheet.
 */
@CapacitorPlugin(name = "Diagnostics")
class DiagnosticsPlugin : Plugin() {

	override fun load() {
		// Install the JVM-side collectors and forward new store lines to the JS listener.
		DiagCollectors.install(activity.application)
		DiagStore.listener = { line ->
			notifyListeners("line", JSObject().put("line", line))
		}
	}

	/** Returns the diagnostics salt, level, process uptime, start kind, device environment and log dir. */
	@PluginMethod
	fun config(call: PluginCall) {
		val ctx = context
		val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
		val env = JSObject().apply {
			put("os", "android")
			put("os_version", Build.VERSION.RELEASE)
			put("sdk", Build.VERSION.SDK_INT)
			put("manufacturer", Build.MANUFACTURER)
			put("model", Build.MODEL)
			put("abi", Build.SUPPORTED_ABIS.firstOrNull() ?: "")
			put("memory_class_mb", am.memoryClass)
			put("large_memory_class_mb", am.largeMemoryClass)
			put("low_ram", am.isLowRamDevice)
			put("net_native", DiagCollectors.networkType(ctx))
			try {
				val pi = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
				put("app_version_name", pi.versionName)
				put(
					"app_version_code",
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode
					else @Suppress("DEPRECATION") pi.versionCode.toLong(),
				)
			} catch (_: Throwable) {}
			// getCurrentWebViewPackage needs API 26. Its errors are swallowed so config still
			// resolves.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				try {
					val pkg = WebView.getCurrentWebViewPackage()
					put("webview", "${pkg?.packageName ?: "?"} ${pkg?.versionName ?: "?"}")
				} catch (_: Throwable) {}
			}
		}
		val out = JSObject().apply {
			put("salt", DiagStore.salt())
			put("level", DiagStore.levelName())
			// The result is an elapsedRealtime difference, so it keeps counting while the device
			// sleeps.
			put("procUptimeMs", SystemClock.elapsedRealtime() - DiagStore.processStart)
			put("startKind", DiagCollectors.startKind)
			put("env", env)
			put("dir", "files/diag")
		}
		call.resolve(out)
	}

	/**
	 * Append the string lines passed in `lines` to the diagnostics store.
	 */
	@PluginMethod
	fun append(call: PluginCall) {
		val arr = call.getArray("lines")
		val lines = buildList {
			if (arr != null) {
				for (i in 0 until arr.length()) {
					// Non-string entries are stored as their string form. A missing "lines" array
					// passes an empty list.
					arr.optString(i)?.let { add(it) }
				}
			}
		}
		DiagStore.append(lines)
		call.resolve()
	}

	@PluginMethod
	fun setLevel(call: PluginCall) {
		// A missing level falls back to "normal".
		DiagStore.setLevel(context, call.getString("level") ?: "normal")
		call.resolve()
	}

	@PluginMethod
	fun stats(call: PluginCall) {
		val (files, bytes) = DiagStore.stats()
		call.resolve(JSObject().put("files", files).put("bytes", bytes))
	}

	@PluginMethod
	fun clear(call: PluginCall) {
		DiagStore.clear()
		call.resolve()
	}

	/**
	 * Build the export bundle with the `header` JSON on a worker thread, then open the share sheet. Resolves
	 * `{"outcome":"shared"}` once the sheet is started, or rejects if the bundle or the sheet fails.
	 */
	@PluginMethod
	fun export(call: PluginCall) {
		// A missing header is sent as an empty JSON object.
		val headerJson = call.getString("header") ?: "{}"
		// The bundle is built on a worker thread so disk work stays off the main thread. A build
		// failure, including a FileProvider authority mismatch, rejects from this thread.
		Thread {
			try {
				val bundle = DiagStore.buildExport(context, headerJson)
				val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", bundle)
				val send = Intent(Intent.ACTION_SEND).apply {
					type = "text/plain"
					putExtra(Intent.EXTRA_STREAM, uri)
					putExtra(Intent.EXTRA_SUBJECT, bundle.name)
					addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
				}
				// The read grant is also set on the chooser, so the app picked from the sheet can
				// open the content URI.
				val chooser = Intent.createChooser(send, bundle.name).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
				// startActivity must run on the UI thread. The call resolves only after the sheet
				// has started.
				activity.runOnUiThread {
					try {
						activity.startActivity(chooser)
						// The export is logged only once the sheet has opened, with the bundle
						// size in bytes.
						DiagStore.emit("diag", "exported", "info", mapOf("bytes" to bundle.length()))
						call.resolve(JSObject().put("outcome", "shared"))
					} catch (e: Throwable) {
						call.reject("Could not open the share sheet: ${e.javaClass.simpleName}")
					}
				}
			} catch (e: Throwable) {
				call.reject("Could not build the export: ${e.javaClass.simpleName}")
			}
		}.start()
	}
}
