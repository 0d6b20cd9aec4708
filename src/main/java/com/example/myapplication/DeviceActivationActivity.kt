package com.example.myapplication

/**
 * Device activation screen, which the panel's enforcement closes or sends the user to.
 */
class DeviceActivationActivity : BaseActivity()
