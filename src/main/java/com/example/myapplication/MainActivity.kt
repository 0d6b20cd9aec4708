/*
 * Home screen: inflates the home layout, opens the newspaper or VPN screen from its buttons, and
 * removes the VPN button from the layout when the VPN access rules reject the stored user. The
 * check runs at creation, and subclasses call atualizarEstadoBotaoVpn again to refresh it.
 */
package com.example.myapplication

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button

/**
 * Home: opens the newspapers and, for users allowed to use it, the VPN screen.
 */
open class MainActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        findViewById<Button>(R.id.btnJornais).setOnClickListener {
            startActivity(Intent(this, NewspapersActivity::class.java))
        }
        findViewById<Button>(R.id.btnVpn).setOnClickListener {
            startActivity(Intent(this, VpnActivity::class.java))
        }
        atualizarEstadoBotaoVpn()
    }

    fun atualizarEstadoBotaoVpn() {
        // GONE rather than INVISIBLE, so the button leaves no gap.
        findViewById<Button>(R.id.btnVpn).visibility =
            if (PiaVpnConfig.isVpnAllowedForCurrentUser(this)) View.VISIBLE else View.GONE
    }
}
