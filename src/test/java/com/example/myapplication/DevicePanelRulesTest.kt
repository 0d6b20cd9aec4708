/*
 * Robolectric tests for RemotePanelManager's rules about the device. They cover the device id, its
 * MAC-style address and six-digit key, activation entries in the panel announcement, the respect
 * shown for an intentional logout, the list of servers (DNS), and whether the server the user
 * logged in with is still allowed. useDevice fixes the device id for a test. announce stores a raw
 * announcement string under RAW_ANNOUNCEMENT in remote_panel_prefs, and the panel methods read it
 * from there.
 */
package com.example.myapplication

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class DevicePanelRulesTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use asks prefs again rather than keeping one instance.
     */
    private val login get() = prefs("iptv_login_prefs")

    private fun announce(raw: String) = prefs("remote_panel_prefs").edit().putString("RAW_ANNOUNCEMENT", raw).apply()

    @Test
    fun deviceIdentityIsKept() {
        val id = RemotePanelManager.getDeviceId(app)
        assertEquals(16, id.length)
        assertEquals(id, RemotePanelManager.getDeviceId(app))
        // The MAC is the first 12 id characters, upper-cased and in colon-separated pairs; an id
        // starting abcdef012345 gives AB:CD:EF:01:23:45.
        assertEquals(id.take(12).uppercase().chunked(2).joinToString(":"), RemotePanelManager.getDeviceMac(app))
        val key = RemotePanelManager.getDeviceKey(app)!!
        assertTrue(key.matches(Regex("\\d{6}")))
        assertEquals(key, RemotePanelManager.getDeviceKey(app))

        useDevice()
        // Clearing the panel preferences after useDevice still gives DEVICE_ID and its MAC.
        prefs("remote_panel_prefs").edit().clear().apply()
        assertEquals(DEVICE_ID, RemotePanelManager.getDeviceId(app))
        assertEquals("AB:CD:EF:01:23:45", RemotePanelManager.getDeviceMac(app))
    }

    @Test
    fun activationByIdOrMacSavesCredentialsAndDns() {
        useDevice()
        val byMac = "||ACTIVATIONS:0000=x:y|AB-CD-EF-01-23-45=maria:pw:http://tv.example:8080:9||"
        assertTrue(RemotePanelManager.isDeviceActivatedInPanel(app, byMac))
        assertTrue(RemotePanelManager.applyActivationIfPresent(app, byMac))
        assertEquals("maria", IptvServiceConfig.username(app, IptvServiceConfig.activeServiceId(app)))
        assertEquals("http://tv.example:8080", IptvServiceConfig.baseUrl(app))
        assertEquals("http://tv.example:8080", login.getString("AUTHENTICATED_DNS", ""))
        assertEquals("maria", login.getString("SAVED_USER", ""))

        assertTrue(RemotePanelManager.applyActivationIfPresent(app, "||ACTIVATIONS:$DEVICE_ID=joao:pw2||"))
        assertEquals("joao", login.getString("SAVED_USER", ""))
        // An empty password counts as not activated, and an entry for another device id is
        // ignored.
        assertFalse(RemotePanelManager.isDeviceActivatedInPanel(app, "||ACTIVATIONS:$DEVICE_ID=joao:||"))
        assertFalse(RemotePanelManager.applyActivationIfPresent(app, "||ACTIVATIONS:fedcba9876543210=rui:pw||"))
    }

    @Test
    fun intentionalLogoutOfTheSameUserIsRespected() {
        useDevice()
        // "Joao" matches "joao" without regard to case, so this activation is refused and no
        // credentials are saved; a different user is applied and removes the logout flag.
        login.edit().putBoolean("USER_LOGGED_OUT", true).putString("LOGGED_OUT_USER", "Joao").apply()
        assertFalse(RemotePanelManager.applyActivationIfPresent(app, "||ACTIVATIONS:$DEVICE_ID=joao:pw||"))
        assertEquals("", IptvServiceConfig.username(app, "best"))
        assertTrue(RemotePanelManager.applyActivationIfPresent(app, "||ACTIVATIONS:$DEVICE_ID=outro:pw||"))
        assertFalse(login.contains("USER_LOGGED_OUT"))
    }

    @Test
    fun dnsListActiveNameAndAllowedDns() {
        // The blank second URL is not stored, so the list holds only the active URL and no name is
        // known for it.
        IptvServiceConfig.updateRemoteUrls(app, "http://atual.example", "")
        assertEquals(listOf("http://atual.example"), RemotePanelManager.getAvailableDnsList(app))
        assertNull(RemotePanelManager.getActiveDnsName(app))

        announce("||DNS_LIST:Norte|norte.example:80, sul.example , Norte|norte.example:80, Atual|http://atual.example||")
        assertEquals(listOf("http://norte.example:80", "http://sul.example", "http://atual.example"),
            RemotePanelManager.getAvailableDnsList(app))
        // The name comes from the entry whose URL equals the active base URL; a custom DNS with no
        // named entry shows as its host without the scheme.
        assertEquals("Atual", RemotePanelManager.getActiveDnsName(app))
        login.edit().putString("ACTIVATED_CUSTOM_DNS", "http://sul.example").apply()
        assertEquals("sul.example", RemotePanelManager.getActiveDnsName(app))

        // Allowed while nobody is logged in or no authenticated DNS is stored; a stored DNS must
        // be in the list, compared after the scheme is added, so "norte.example:80" passes.
        assertTrue(RemotePanelManager.isCurrentDnsAllowed(app)) // nobody logged in
        login.edit().putString("SAVED_USER", "ana").apply()
        assertTrue(RemotePanelManager.isCurrentDnsAllowed(app))
        login.edit().putString("AUTHENTICATED_DNS", "velho.example").apply()
        assertFalse(RemotePanelManager.isCurrentDnsAllowed(app))
        login.edit().putString("AUTHENTICATED_DNS", "norte.example:80").apply()
        assertTrue(RemotePanelManager.isCurrentDnsAllowed(app))
    }

    @Test
    @Config(qualifiers = "fr")
    fun novaeraListsItsBest2ServerFirst() {
        // Under this locale the best2 URL, given without a scheme, is put before the panel's
        // entries.
        IptvServiceConfig.updateRemoteUrls(app, "http://best.example", "best2.example")
        announce("||DNS_LIST:Um|http://um.example||")
        assertEquals(listOf("http://best2.example", "http://um.example"), RemotePanelManager.getAvailableDnsList(app))
    }
}
