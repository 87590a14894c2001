package com.fenrenor.wallet

import android.os.Bundle

import com.getcapacitor.BridgeActivity

/** The app's start: the Capacitor host, with the app-local [DiagnosticsPlugin] registered. */
class MainActivity : BridgeActivity() {

	override fun onCreate(savedInstanceState: Bundle?) {
		// Plugins must be registered before the Bridge is built in super.onCreate.
		registerPlugin(DiagnosticsPlugin::class.java)
		super.onCreate(savedInstanceState)
	}
}
