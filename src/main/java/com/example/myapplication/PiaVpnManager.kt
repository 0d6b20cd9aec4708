package com.example.myapplication

import android.content.Context

/**
 * State of the VPN tunnel and its cached access token.
 */
object PiaVpnManager {
    enum class VpnStatus { DISCONNECTED, CONNECTING, CONNECTED }

    var status = VpnStatus.DISCONNECTED
    private var cachedToken: String? = null

    fun resetCachedToken() {
        cachedToken = null
    }

    @Suppress("UNUSED_PARAMETER")
    fun disconnect(ctx: Context) {
        status = VpnStatus.DISCONNECTED
    }
}
