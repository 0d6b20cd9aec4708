/*
 * Feeds RemotePanelSyncCallback real OkHttp responses from a temporary web root and checks what it
 * writes to shared preferences and IptvServiceConfig. answer serves one JSON body, or nothing for
 * a 404, and enqueues the call with the callback. It then idles until the callback reports success
 * or failure. The device id is set before each test so that activation entries can name this
 * device.
 */
package com.example.myapplication

import android.os.Looper
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RemotePanelSyncCallbackTest {
    private val app = RuntimeEnvironment.getApplication()
    private val panelPrefs get() = prefs("remote_panel_prefs")
    private val login get() = prefs("iptv_login_prefs")

    @Before
    fun setUp() = useDevice()

    private fun answer(json: String?): Boolean {
        if (json != null) webRoot("panel.example/sync" to json) else webRoot()
        var result: Boolean? = null
        val call = OkHttpClient().newCall(Request.Builder().url("https://panel.example/sync").build())
        // The result lambda asserts it runs on the main looper. OkHttp calls the callback on its
        // own dispatcher thread, so the callback has to post the result back.
        call.enqueue(RemotePanelSyncCallback({
            assertTrue(Looper.myLooper() == Looper.getMainLooper())
            result = it
        }, app, IptvServiceConfig.activeServiceId(app)))
        idleUntil { result != null }
        return result!!
    }

    @Test
    fun appliesActivationBlockStateParentalResetAndRemoteUrls() {
        prefs("parental_control_prefs").edit().putString("PARENTAL_PIN", "1234").apply()
        // One answer carries every panel column plus announcement tags. The activation for this
        // device logs it in as ana, and the parental reset with id r1 removes the stored PIN.
        assertTrue(answer("""{"best_url": "http://best.example", "best2_url": "http://best2.example",
            "is_blocked": true, "block_reason": "Pagamento em atraso", "maintenance_mode": true,
            "announcement": "Olá ||ACTIVATIONS:$DEVICE_ID=ana:pw||PARENTAL_RESET:r1||"}"""))
        assertEquals("ana", login.getString("SAVED_USER", ""))
        assertEquals("ana", IptvServiceConfig.username(app, "best"))
        assertEquals(true, panelPrefs.getBoolean("IS_BLOCKED", false))
        assertEquals(true, panelPrefs.getBoolean("MAINTENANCE_MODE", false))
        assertEquals("Pagamento em atraso", panelPrefs.getString("BLOCK_REASON", ""))
        val announcement = panelPrefs.getString("ANNOUNCEMENT", "")!!
        assertTrue(announcement.startsWith("Olá") && !announcement.contains(":")) // its tags stripped
        assertFalse(prefs("parental_control_prefs").contains("PARENTAL_PIN"))
        assertEquals("http://best.example", IptvServiceConfig.baseUrl(app, "best"))
        assertEquals("http://best2.example", IptvServiceConfig.baseUrl(app, "best2"))

        // The new PIN is the check here: it would vanish if reset id r1 were acted on a second
        // time.
        prefs("parental_control_prefs").edit().putString("PARENTAL_PIN", "9999").apply()
        assertTrue(answer("""{"announcement": "||PARENTAL_RESET:r1||"}""")) // applied once only
        assertEquals("9999", prefs("parental_control_prefs").getString("PARENTAL_PIN", ""))
    }

    @Test
    fun logsOutWhenTheAuthenticatedDnsIsNoLongerListedAndReportsFailures() {
        IptvServiceConfig.saveCredentials(app, "best", "ana", "pw")
        login.edit().putString("AUTHENTICATED_DNS", "http://velho.example").apply()
        // The saved DNS velho is not in the announcement's DNS_LIST. So the credentials are
        // cleared and USER_LOGGED_OUT is set, and the best URL ends up empty even though best_url
        // was sent.
        assertTrue(answer("""{"best_url": "http://best.example", "announcement": "||DNS_LIST:Novo|http://novo.example||"}"""))
        assertEquals("", IptvServiceConfig.username(app, "best"))
        assertTrue(login.getBoolean("USER_LOGGED_OUT", false))
        assertEquals("", IptvServiceConfig.baseUrl(app, "best"))

        assertFalse(answer(null)) // 404
        // A body that is not JSON also reports false, like the 404 above.
        assertFalse(answer("not json"))
    }
}
