/*
 * Keeps the active IPTV service id and each service's URL and login in one private preferences
 * file, with keys made by appending the service id to a prefix such as "URL_" or "PASS_".
 * activeServiceId falls back to "best" when nothing is stored, so reads work before initialize
 * runs. saveCredentials writes one service, clearAllCredentials removes both services' logins, and
 * updateRemoteUrls overwrites only the URLs it is given.
 */
package com.example.myapplication

import android.content.Context

/**
 * The IPTV services ("best" and "best2"): which one is active, and each one's URL and credentials.
 */
object IptvServiceConfig {
    private const val PREFS = "iptv_service_prefs"
    private const val KEY_ACTIVE = "ACTIVE_SERVICE"
    private val SERVICES = listOf("best", "best2")

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun initialize(ctx: Context) {
        // A blank stored id is replaced here, while activeServiceId would return that blank id as
        // it is.
        if (prefs(ctx).getString(KEY_ACTIVE, null).isNullOrBlank()) {
            prefs(ctx).edit().putString(KEY_ACTIVE, SERVICES[0]).apply()
        }
    }

    fun activeServiceId(ctx: Context): String = prefs(ctx).getString(KEY_ACTIVE, null) ?: SERVICES[0]

    fun baseUrl(ctx: Context, serviceId: String = activeServiceId(ctx)): String =
        prefs(ctx).getString("URL_$serviceId", "") ?: ""

    fun username(ctx: Context, serviceId: String): String = prefs(ctx).getString("USER_$serviceId", "") ?: ""

    fun saveCredentials(ctx: Context, serviceId: String, user: String, pass: String) {
        prefs(ctx).edit().putString("USER_$serviceId", user).putString("PASS_$serviceId", pass).apply()
    }

    fun clearAllCredentials(ctx: Context) {
        val editor = prefs(ctx).edit()
        // URLs and the active id are kept; only the USER_ and PASS_ keys go.
        SERVICES.forEach { editor.remove("USER_$it").remove("PASS_$it") }
        editor.apply()
    }

    // A blank URL leaves the stored one.
    fun updateRemoteUrls(ctx: Context, bestUrl: String, best2Url: String) {
        val editor = prefs(ctx).edit()
        if (bestUrl.isNotBlank()) editor.putString("URL_best", bestUrl)
        if (best2Url.isNotBlank()) editor.putString("URL_best2", best2Url)
        editor.apply()
    }
}
