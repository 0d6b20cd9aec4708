package com.example.myapplication

/**
 * Login screen, which the panel's enforcement closes or sends the user to.
 */
class StreamPlayLoginActivity : BaseActivity()
