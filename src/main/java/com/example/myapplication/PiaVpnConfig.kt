/*
 * Keeps the VPN settings from the reseller panel in one private preferences file: login, allowed
 * regions, per-user access mode and the timestamp of the last remote kill.
 * isVpnAllowedForCurrentUser also reads SAVED_USER from iptv_login_prefs, so its answer follows
 * whoever is logged in when it is called. applyRemoteVpnKillIfNeeded records each newer timestamp
 * before it disconnects, so the same panel answer applied twice disconnects at most once.
 */
package com.example.myapplication

import android.content.Context

/**
 * The VPN settings the reseller panel sends: credentials, allowed regions, which users may use the
 * VPN, and the remote kill switch.
 */
object PiaVpnConfig {
    private const val PREFS = "pia_vpn_prefs"

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun getUsername(ctx: Context): String = prefs(ctx).getString("USERNAME", "") ?: ""

    fun setUsername(ctx: Context, user: String) = prefs(ctx).edit().putString("USERNAME", user).apply()

    fun getPassword(ctx: Context): String = prefs(ctx).getString("PASSWORD", "") ?: ""

    fun setPassword(ctx: Context, pass: String) = prefs(ctx).edit().putString("PASSWORD", pass).apply()

    fun setAllowedRegionsCsv(ctx: Context, csv: String?) {
        // Null removes the key, while an empty string is stored as it is.
        if (csv == null) prefs(ctx).edit().remove("ALLOWED_REGIONS").apply()
        else prefs(ctx).edit().putString("ALLOWED_REGIONS", csv).apply()
    }

    fun setVpnUserAccessConfig(ctx: Context, mode: String, usersCsv: String) {
        prefs(ctx).edit().putString("VPN_USER_MODE", mode).putString("VPN_USERS", usersCsv).apply()
    }

    // "restricted" allows only the listed users; no mode, or any other, allows everyone.
    fun isVpnAllowedForCurrentUser(ctx: Context): Boolean {
        if (prefs(ctx).getString("VPN_USER_MODE", null) != "restricted") return true
        val user = ctx.getSharedPreferences("iptv_login_prefs", Context.MODE_PRIVATE)
            .getString("SAVED_USER", "")?.trim().orEmpty()
        // For example, "ana, Rui " gives ["ana", "Rui"], and the user "rui" matches because case
        // is ignored; an empty list gives [""], which no user matches because a blank user is
        // refused.
        val users = prefs(ctx).getString("VPN_USERS", "").orEmpty().split(",").map { it.trim() }
        return user.isNotBlank() && users.any { it.equals(user, ignoreCase = true) }
    }

    fun applyRemoteVpnKillIfNeeded(ctx: Context, ts: Long) {
        // Equal or older timestamps are ignored, and the stored value starts at 0, so only a
        // positive ts can trigger.
        if (ts <= prefs(ctx).getLong("LAST_VPN_KILL_TS", 0L)) return
        prefs(ctx).edit().putLong("LAST_VPN_KILL_TS", ts).apply()
        if (PiaVpnManager.status != PiaVpnManager.VpnStatus.DISCONNECTED) PiaVpnManager.disconnect(ctx)
    }
}
