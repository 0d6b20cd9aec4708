package com.example.myapplication

import android.os.Bundle
import android.widget.TextView

/**
 * Home of the master reseller: the home's buttons plus the name of the active server.
 */
class EagleTvActivity : MainActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        atualizarEstadoServidorEVpn()
    }

    fun atualizarEstadoServidorEVpn() {
        findViewById<TextView>(R.id.tvServidor).text =
            RemotePanelManager.getActiveDnsName(this) ?: IptvServiceConfig.baseUrl(this)
        atualizarEstadoBotaoVpn()
    }
}
