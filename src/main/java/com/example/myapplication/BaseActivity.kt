package com.example.myapplication

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * Base of every screen: recolours the inflated layout for the reseller's theme, and on each
 * resume syncs with the reseller panel and enforces its answer.
 */
open class BaseActivity : AppCompatActivity() {
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        AppThemeColors.applyToActivity(this)
    }

    override fun onResume() {
        super.onResume()
        RemotePanelManager.syncAndEnforce(this)
    }
}
