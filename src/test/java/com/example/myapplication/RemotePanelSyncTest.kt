/*
 * Runs RemotePanelManager.sync against a panel.json served from a temporary root, with its rows
 * keyed by device id or by master. It checks the stored panel state, the block message and the
 * login changes. sync idles until the callback delivers its result and asserts that it arrives on
 * the main looper. Maintenance windows are built from the current time, so each test knows whether
 * its window is still open.
 */
package com.example.myapplication

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class RemotePanelSyncTest {
    private val app = RuntimeEnvironment.getApplication()
    private val panelPrefs get() = prefs("remote_panel_prefs")
    private val loginPrefs get() = prefs("iptv_login_prefs")
    /**
     * One hour in milliseconds, used to place maintenance start times.
     */
    private val hour = 3600_000L

    @Before
    fun setUp() = useDevice()

    private fun sync(): Boolean {
        var result: Boolean? = null
        RemotePanelManager.sync(app) {
            assertTrue(Looper.myLooper() == Looper.getMainLooper())
            result = it
        }
        idleUntil { result != null }
        return result!!
    }

    @Test
    fun storesThePanelRowOfThisDeviceAndAppliesItsActivation() {
        val started = System.currentTimeMillis() - hour
        // Started one hour ago with a two-hour duration, the maintenance window is still open. The
        // activation's third field, after user and password, becomes the DNS.
        panel(DEVICE_ID to row("Olá ||ACTIVATIONS:$DEVICE_ID=joao:segredo:http://dns.example:8080||",
            """"maintenance_mode": true, "maintenance_started_at": $started, "maintenance_duration_hours": 2,"""))
        assertTrue(sync())
        assertEquals(false, panelPrefs.getBoolean("IS_BLOCKED", true))
        assertEquals(true, panelPrefs.getBoolean("MAINTENANCE_MODE", false))
        // Here the announcement is stored verbatim, activation tag included.
        assertEquals("Olá ||ACTIVATIONS:$DEVICE_ID=joao:segredo:http://dns.example:8080||", panelPrefs.getString("ANNOUNCEMENT", ""))
        assertTrue(panelPrefs.getLong("LAST_SYNC", 0) > 0)
        assertEquals("joao", IptvServiceConfig.username(app, "best"))
        assertEquals("http://dns.example:8080", IptvServiceConfig.baseUrl(app))
        assertEquals("http://dns.example:8080", loginPrefs.getString("AUTHENTICATED_DNS", ""))
    }

    @Test
    fun blocksADeviceMissingFromActivationsAndEndsMaintenanceAfterItsDuration() {
        val started = System.currentTimeMillis() - 3 * hour
        // Only the master row exists and its activation names another device, so this device is
        // blocked. Started three hours ago with a two-hour duration, the maintenance window has
        // ended.
        panel("master" to row("||ACTIVATIONS:0000aaaa1111=ana:pw||",
            """"maintenance_mode": true, "maintenance_started_at": $started, "maintenance_duration_hours": 2, "block_reason": "Sem ativação","""))
        assertTrue(sync())
        assertEquals(true, panelPrefs.getBoolean("IS_BLOCKED", false))
        assertEquals(false, panelPrefs.getBoolean("MAINTENANCE_MODE", true))
        assertEquals("Sem ativação", RemotePanelManager.getBlockMessage(app))
    }

    @Test
    fun forcedDnsLogoutClearsCredentials() {
        panel(DEVICE_ID to row("||ACTIVATIONS:$DEVICE_ID=rui:pw||", """"force_dns_logout": true,"""))
        assertTrue(sync())
        assertEquals("", IptvServiceConfig.username(app, "best"))
        assertEquals(true, loginPrefs.getBoolean("USER_LOGGED_OUT", false))
    }

    @Test
    fun emptyAnswerLeavesOtherResellersFree() {
        // panel() serves an empty object with no row for any device, and the block stored
        // beforehand is lifted.
        panel()
        panelPrefs.edit().putBoolean("IS_BLOCKED", true).apply()
        assertTrue(sync())
        assertEquals(false, panelPrefs.getBoolean("IS_BLOCKED", true))
    }

    @Test
    @Config(qualifiers = "fr")
    fun emptyAnswerBlocksNovaera() {
        // Under the fr qualifier the same empty answer blocks instead, with the default refusal
        // message.
        panel()
        assertTrue(sync())
        assertEquals(true, panelPrefs.getBoolean("IS_BLOCKED", false))
        assertEquals("Acesso recusado pelo administrador.", RemotePanelManager.getBlockMessage(app))
    }

    @Test
    fun failureReportsFalse() {
        webRoot("panel.json" to "{broken") // the panel drops the connection
        assertEquals(false, sync())
        // A row that is a JSON string instead of an object also makes the sync fail.
        panel(DEVICE_ID to "\"not a row\"")
        assertEquals(false, sync())
    }
}
