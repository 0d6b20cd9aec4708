package com.example.myapplication

/**
 * VPN screen, which the panel's enforcement closes or sends the user to.
 */
class VpnActivity : BaseActivity()
