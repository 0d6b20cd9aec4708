/*
 * Robolectric tests for the reseller colour themes. They build real screens under a locale
 * qualifier and check that button tints, text colours and header, badge and card backgrounds were
 * remapped. They also call AppThemeColors.mapColor directly, with contexts that differ only in
 * locale and package name. Together these pin down which palette a context selects, that alpha
 * survives mapping, and that a colour outside the palette is left unchanged.
 */
package com.example.myapplication

import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class AppThemeColorsTest {
    private val buttonBlue = 0xFF1D4ED8.toInt()

    private fun home(): MainActivity {
        webRoot() // the home's panel sync needs the stand-in and its trust store, whichever test class runs first
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }
    /**
     * The !! makes an untinted view fail the test instead of comparing against a default tint.
     */
    private fun View.tint() = backgroundTintList!!.defaultColor
    private fun TextView.color() = currentTextColor

    @Test
    @Config(qualifiers = "it")
    fun screensAreRecolouredByTheirResellerPalette() {
        val home = home()
        val jornais = home.findViewById<Button>(R.id.btnJornais)
        val vpn = home.findViewById<Button>(R.id.btnVpn)
        assertEquals(0xFF0284C7.toInt(), jornais.tint()) // button blue
        assertEquals(0xFF090E1C.toInt(), vpn.tint()) // card
        assertEquals(0xFF38BDF8.toInt(), vpn.color()) // accent
        assertEquals(0xFFFFFFFF.toInt(), jornais.color()) // unknown: untouched
        assertEquals(0xFF8192A3.toInt(), home.findViewById<TextView>(R.id.tvServidor).color())

        val news = Robolectric.buildActivity(NewspapersActivity::class.java).setup().get()
        // The subtitle's parent is the header bar, whose solid background is what gets recoloured.
        val bar = news.findViewById<View>(R.id.tvSubtitleNewspapers).parent as View
        assertEquals(0xFF0F172A.toInt(), (bar.background as ColorDrawable).color)
        assertEquals(0xFF38BDF8.toInt(), (news.findViewById<View>(R.id.tvNewspaperCountBadge).background as ColorDrawable).color)
        val cards = news.findViewById<RecyclerView>(R.id.rvNewspapers)
        // Cards are bound only after layout, so the test waits for the first child before reading
        // its colour.
        idleUntil { cards.childCount > 0 }
        assertEquals(0xFF0B1322.toInt(), (cards.getChildAt(0) as CardView).cardBackgroundColor.defaultColor)
    }

    @Test
    fun withoutAThemeNothingChanges() {
        val home = home()
        // With no locale qualifier the default resources apply, and both buttons keep their layout
        // colours.
        assertEquals(buttonBlue, home.findViewById<Button>(R.id.btnJornais).tint())
        assertEquals(0xFF00E5FF.toInt(), home.findViewById<Button>(R.id.btnVpn).color())
    }

    @Test
    fun theFirstMatchingCheckPicksTheMapperKeepingAlpha() {
        val app = RuntimeEnvironment.getApplication()
        // Wraps the application in a context with the given locale and an overridden package name,
        // so mapColor sees a different reseller without another build.
        fun reseller(language: String, packageName: String = app.packageName): Context =
            object : ContextWrapper(app.createConfigurationContext(Configuration().apply { setLocale(Locale(language)) })) {
                override fun getPackageName() = packageName
            }
        fun map(context: Context) = AppThemeColors.mapColor(context, buttonBlue)
        assertEquals(0xFFD97706.toInt(), map(reseller("nl")))
        assertEquals(0xFF0284C7.toInt(), map(reseller("it")))
        assertEquals(0xFFDC2626.toInt(), map(reseller("pt")))
        assertEquals(0xFFDC2626.toInt(), map(reseller("sv")))
        assertEquals(0xFFF59E0B.toInt(), map(reseller("da")))
        assertEquals(0xFFFF7A00.toInt(), map(reseller("fr")))
        // The package name picks a palette when the locale picks none, but with "it" the locale
        // still wins for that same package, which shows the locale checks come first.
        assertEquals(0xFFFF7A00.toInt(), map(reseller("en", "com.novaera.tv")))
        assertEquals(0xFF0284C7.toInt(), map(reseller("it", "com.novaera.tv")))
        assertEquals(buttonBlue, map(reseller("en")))
        // Alpha 0x80 is kept while the RGB part is remapped; an RGB value outside the palette
        // comes back whole, alpha included.
        assertEquals(0x800284C7.toInt(), AppThemeColors.mapColor(reseller("it"), 0x801D4ED8.toInt()))
        assertEquals(0x80123456.toInt(), AppThemeColors.mapColor(reseller("it"), 0x80123456.toInt()))
    }
}
