/*
 * Robolectric tests of what screens do after the panel sync on resume: block and maintenance
 * dialogs, the server name on the master reseller's home, sending the user to login or activation,
 * closing the VPN screen, and targeted popups that show once. Each test builds the device's panel
 * row with panel and row, then opens a screen. It then waits with idleUntil for the dialog, text
 * or finish that the sync causes. Dialogs left showing are dismissed after each test, so the
 * latest dialog always belongs to the current test.
 */
package com.example.myapplication

import android.app.Activity
import android.content.DialogInterface
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PanelEnforcementTest {
    /**
     * The activation entry for this device, added to rows so the device counts as activated with
     * user ana.
     */
    private val activated = "||ACTIVATIONS:$DEVICE_ID=ana:pw||"

    @Before
    fun setUp() = useDevice()

    // The panel keeps its dialogs across screens; none may outlive a test.
    @After
    fun tearDown() = ShadowDialog.getShownDialogs().forEach { it.dismiss() }

    /**
     * Rewrites the panel file in place, so the next resume reads the new row.
     */
    private fun writePanel(root: File, row: String) = File(root, "panel.json").writeText("""{"$DEVICE_ID": $row}""")

    private fun <T : Activity> open(type: Class<T>): ActivityController<T> = Robolectric.buildActivity(type).setup()

    /**
     * Only a dialog that is still showing counts, because the latest dialog may already have been
     * dismissed.
     */
    private fun shown() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } as AlertDialog?

    private fun AlertDialog.message() = findViewById<TextView>(android.R.id.message)!!.text.toString()

    private fun waitForDialog(): AlertDialog {
        idleUntil { shown() != null }
        return shown()!!
    }

    @Test
    fun blockDialogShowsReasonAndDeviceIdUntilThePanelClearsTheDevice() {
        val root = panel(DEVICE_ID to row(activated, """"is_blocked": true, "block_reason": "Pagamento em atraso","""))
        val home = open(EagleTvActivity::class.java)
        var dialog = waitForDialog()
        // The message is the block reason, a blank line and the device id.
        assertEquals("Pagamento em atraso\n\nID do Dispositivo: $DEVICE_ID", dialog.message())

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick() // Verificar Novamente, still blocked
        // Still blocked, so a new dialog replaces the old one, and the identity check tells them
        // apart.
        idleUntil { shown() != null && shown() !== dialog }
        dialog = shown()!!

        writePanel(root, row(activated))
        // Pausing and resuming runs the sync again with the cleared row, and that dismisses the
        // block dialog.
        home.pause().resume()
        idleUntil { !dialog.isShowing }

        writePanel(root, row(activated, """"maintenance_mode": true,"""))
        home.pause().resume()
        dialog = waitForDialog()
        // In maintenance mode the message is the raw announcement, here just the activation entry,
        // followed by the device id.
        assertEquals("$activated\n\nID do Dispositivo: $DEVICE_ID", dialog.message())
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick() // Sair
        idleUntil { home.get().isFinishing }
    }

    @Test
    fun homesShowTheServerNameThePanelGives() {
        panel(DEVICE_ID to row("||DNS_LIST:Servidor Sul|http://sul.example||$activated"))
        // The active base URL must equal the listed URL, or the home shows the URL instead of the
        // name.
        IptvServiceConfig.updateRemoteUrls(RuntimeEnvironment.getApplication(), "http://sul.example", "")
        val home = open(EagleTvActivity::class.java).get()
        val server = home.findViewById<TextView>(R.id.tvServidor)
        idleUntil { server.text.toString() == "Servidor Sul" }
    }

    @Test
    fun unlistedDnsSendsTheUserToLogin() {
        panel(DEVICE_ID to row("||DNS_LIST:Novo|http://novo.example||"))
        val app = RuntimeEnvironment.getApplication()
        IptvServiceConfig.saveCredentials(app, "best", "ana", "pw")
        // The stored AUTHENTICATED_DNS is missing from the panel's list, so the home finishes,
        // opens login, clears the saved credentials and marks the user as logged out.
        prefs("iptv_login_prefs").edit().putString("SAVED_USER", "ana").putString("AUTHENTICATED_DNS", "http://velho.example").apply()
        val home = open(MainActivity::class.java).get()
        idleUntil { home.isFinishing }
        assertEquals(StreamPlayLoginActivity::class.java.name, shadowOf(home).nextStartedActivity.component?.className)
        assertEquals("", IptvServiceConfig.username(app, "best"))
        assertTrue(prefs("iptv_login_prefs").getBoolean("USER_LOGGED_OUT", false))
    }

    @Test
    @Config(qualifiers = "de")
    fun deletedDreamDeviceGoesToActivation() {
        // Under the de qualifier this block reason sends the device to activation and clears the
        // saved user, instead of showing a dialog.
        panel(DEVICE_ID to row(activated, """"is_blocked": true, "block_reason": "Acesso eliminado pelo administrador.","""))
        val home = open(MainActivity::class.java).get()
        idleUntil { home.isFinishing }
        assertEquals(DeviceActivationActivity::class.java.name, shadowOf(home).nextStartedActivity.component?.className)
        assertEquals("", prefs("iptv_login_prefs").getString("SAVED_USER", ""))
    }

    @Test
    fun vpnScreenClosesWhenVpnIsNotAllowed() {
        panel(DEVICE_ID to row(activated))
        // Only rui may use the VPN while ana is activated, so the VPN screen closes on resume.
        PiaVpnConfig.setVpnUserAccessConfig(RuntimeEnvironment.getApplication(), "restricted", "rui")
        val vpn = open(VpnActivity::class.java).get()
        idleUntil { vpn.isFinishing }
    }

    @Test
    fun popupShowsOnceToItsTargetsAndClosesAfterItsSeconds() {
        // The POPUP fields are type, seconds, title, message, targets and message id; the target
        // here is the device MAC written without colons.
        panel(DEVICE_ID to row("$activated||POPUP:info|3|Aviso|Manutenção amanhã|ABCDEF012345|m1||"))
        val home = open(EagleTvActivity::class.java)
        val popup = waitForDialog()
        assertEquals("Manutenção amanhã", popup.message())
        idleFor(3500)
        assertFalse(popup.isShowing)

        // The same id m1 on the next resume is not shown again.
        home.pause().resume()
        idleFor(1000)
        assertNull(shown())

        fun popupFor(target: String, id: String) {
            prefs("remote_panel_prefs").edit().putString("RAW_ANNOUNCEMENT", "||POPUP:urgent|0|T|Mensagem $id|$target|$id||").apply()
            RemotePanelManager.checkAndShowTvMessage(home.get())
            idleFor(100)
        }
        // A target that matches neither this device nor the saved user shows nothing.
        popupFor("outro_revendedor", "m2")
        assertNull(shown())
        prefs("iptv_login_prefs").edit().putString("SAVED_USER", "Ana").apply()
        // Targets are split on ";" and match the saved user without regard to case, so "ana"
        // reaches "Ana".
        popupFor("rui;ana", "m3")
        assertEquals("Mensagem m3", shown()?.message())
        idleFor(5000) // 0 seconds: stays until closed
        assertEquals("Mensagem m3", shown()?.message())
    }
}
