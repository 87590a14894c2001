package com.fenrenor.wallet

import android.app.Service
import android.content.Intent
import android.os.IBinder

/**
 * The engine's Android service, kept while the wallet engine runs.
 */
class EngineForegroundService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        /** Stop the service. */
        @JvmStatic
        fun stop(ctx: android.content.Context) {
            ctx.stopService(Intent(ctx, EngineForegroundService::class.java))
        }
    }
}
