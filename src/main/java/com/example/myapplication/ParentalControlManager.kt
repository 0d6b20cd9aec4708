package com.example.myapplication

import android.content.Context

/**
 * The parental PIN, which the reseller panel can reset remotely.
 */
object ParentalControlManager {
    private const val PREFS = "parental_control_prefs"

    // A non-blank ||PARENTAL_RESET:value|| not applied before clears the PIN.
    fun applyRemoteReset(ctx: Context, rawAnnouncement: String) {
        val value = rawAnnouncement.substringAfter("||PARENTAL_RESET:", "").substringBefore("||").trim()
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (value.isBlank() || value == prefs.getString("LAST_PARENTAL_RESET", null)) return
        prefs.edit().remove("PARENTAL_PIN").putString("LAST_PARENTAL_RESET", value).apply()
    }
}
