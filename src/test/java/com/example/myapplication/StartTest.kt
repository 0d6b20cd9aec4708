/*
 * Checks which home StartupSplashActivity opens for the default configuration and for the es
 * qualifier, then what each home shows. launch builds the splash, requires it to finish, and
 * returns the class of the activity it started. An empty web root makes any request made at
 * startup fail with a 404.
 */
package com.example.myapplication

import android.view.View
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private fun launch(): Class<*>? {
        val splash = Robolectric.buildActivity(StartupSplashActivity::class.java).setup().get()
        assertEquals(true, splash.isFinishing)
        return shadowOf(splash).nextStartedActivity.component?.className?.let { Class.forName(it) }
    }

    @Test
    fun masterOpensItsHomeWithServerNameAndJornaisOpensNewspapers() {
        webRoot()
        val app = RuntimeEnvironment.getApplication()
        // The active base URL equals the DNS_LIST entry, so the home shows that entry's name.
        IptvServiceConfig.updateRemoteUrls(app, "http://tv.example:8080", "")
        prefs("remote_panel_prefs").edit()
            .putString("RAW_ANNOUNCEMENT", "||DNS_LIST:Servidor Norte|http://tv.example:8080||").apply()
        assertEquals(EagleTvActivity::class.java, launch())

        val home = Robolectric.buildActivity(EagleTvActivity::class.java).setup().get()
        assertEquals("Servidor Norte", home.findViewById<TextView>(R.id.tvServidor).text.toString())
        assertEquals(View.VISIBLE, home.findViewById<Button>(R.id.btnVpn).visibility)
        home.findViewById<Button>(R.id.btnJornais).performClick()
        assertEquals(NewspapersActivity::class.java.name, shadowOf(home).nextStartedActivity.component?.className)
    }

    @Test
    @Config(qualifiers = "es")
    fun otherResellerOpensPlainHomeWithVpnButtonHiddenForUnlistedUser() {
        webRoot()
        val app = RuntimeEnvironment.getApplication()
        // Restricted access lists ana and Rui, and with no saved user the VPN button is hidden.
        PiaVpnConfig.setVpnUserAccessConfig(app, "restricted", "ana, Rui")
        assertEquals(MainActivity::class.java, launch())

        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(View.GONE, home.findViewById<Button>(R.id.btnVpn).visibility)
        // Saving rui in lowercase shows the button after a refresh, so the user list is matched
        // ignoring case and the space after the comma.
        prefs("iptv_login_prefs").edit().putString("SAVED_USER", "rui").apply()
        home.atualizarEstadoBotaoVpn()
        assertEquals(View.VISIBLE, home.findViewById<Button>(R.id.btnVpn).visibility)
    }
}
