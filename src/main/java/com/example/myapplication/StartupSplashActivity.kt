package com.example.myapplication

import android.content.Intent
import android.os.Bundle

/**
 * Launcher: opens the master reseller's home or the plain home, then closes.
 */
class StartupSplashActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val home = if (RemotePanelManager.getResellerId(this) == RemotePanelManager.RESELLER_ID) {
            EagleTvActivity::class.java
        } else {
            MainActivity::class.java
        }
        startActivity(Intent(this, home))
        finish()
    }
}
