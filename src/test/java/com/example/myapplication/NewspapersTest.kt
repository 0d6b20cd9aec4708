/*
 * Robolectric tests for NewspapersActivity in its two modes. With a locale qualifier the screen
 * shows a bundled list of six PDF newspapers, then the remote JSON list, filtered by tab. Without
 * one it adds live news tabs fed by RSS, whose cards open an article dialog, and it keeps PDF tabs
 * further along. webRoot sets the response body for each host path, and idleUntil and idleFor wait
 * for a condition or a span of time so that the background loads land before the asserts run.
 */
package com.example.myapplication

import android.app.Dialog
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class NewspapersTest {
    /**
     * One sport paper, one magazine without a pdfUrl and one international paper; these set the
     * counts, the viewer extras and the toast below.
     */
    private val remoteList = """{"jornais": [
        {"nome": "O Jogo", "categoria": "Desporto Nacional", "data": "16/12", "pdfUrl": "https://newspapers.example/pdf/ojogo.pdf"},
        {"nome": "Sábado", "categoria": "Revista", "data": "16/12"},
        {"nome": "Le Monde", "categoria": "Internacionais", "data": "16/12", "pdfUrl": "https://newspapers.example/pdf/lemonde.pdf"}]}"""

    private fun NewspapersActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun NewspapersActivity.visibility(id: Int) = findViewById<View>(id).visibility

    /**
     * It scrolls first because a RecyclerView binds holders only near visible positions, and
     * findViewHolderForAdapterPosition returns null for the rest.
     */
    private fun NewspapersActivity.click(listId: Int, position: Int) {
        val list = findViewById<RecyclerView>(listId)
        list.scrollToPosition(position)
        idleUntil { list.findViewHolderForAdapterPosition(position) != null }
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    /**
     * Returns the card's name, badge, pages and date texts, in that order.
     */
    private fun NewspapersActivity.cardTexts(position: Int): List<String> {
        val list = findViewById<RecyclerView>(R.id.rvNewspapers)
        idleUntil { list.findViewHolderForAdapterPosition(position) != null }
        val card = list.findViewHolderForAdapterPosition(position)!!.itemView
        return listOf(R.id.tvNewspaperName, R.id.tvNewspaperBadge, R.id.tvNewspaperPages, R.id.tvNewspaperDate)
            .map { card.findViewById<TextView>(it).text.toString() }
    }

    @Test
    @Config(qualifiers = "es")
    fun defaultModeShowsBundledThenRemoteListFiltersByTabAndOpensEditions() {
        webRoot("newspapers.example/data/jornais.json" to remoteList)
        val screen = Robolectric.buildActivity(NewspapersActivity::class.java).setup().get()
        // The badge reads 3 only once the remote list has replaced the bundled six.
        idleUntil { screen.text(R.id.tvNewspaperCountBadge) == "3 Jornais" }

        screen.click(R.id.rvNewspaperTabs, 1) // Desporto: "Desporto Nacional" contains the tab's word
        assertEquals("1 Jornais", screen.text(R.id.tvNewspaperCountBadge))
        screen.click(R.id.rvNewspapers, 0)
        // nextStartedActivity returns the intent the screen started, so the viewer is checked
        // without being launched.
        val viewer = shadowOf(screen).nextStartedActivity
        assertEquals(PdfViewerActivity::class.java.name, viewer.component?.className)
        assertEquals("https://newspapers.example/pdf/ojogo.pdf", viewer.getStringExtra(PdfViewerActivity.EXTRA_PDF_URL))
        assertEquals("O Jogo (16/12)", viewer.getStringExtra(PdfViewerActivity.EXTRA_NEWSPAPER_TITLE))

        screen.click(R.id.rvNewspaperTabs, 3) // Revistas: the tab's word contains the short "Revista"
        // Without a pdfUrl the card shows an empty badge and "PDF" in the pages slot, and a click
        // gives a loading toast instead of opening a viewer.
        assertEquals(listOf("Sábado", "", "PDF", "16/12"), screen.cardTexts(0))
        screen.click(R.id.rvNewspapers, 0)
        assertEquals("A edição de Sábado está a ser carregada.", ShadowToast.getTextOfLatestToast())

        screen.click(R.id.rvNewspaperTabs, 2) // Generalistas: none in the remote list
        assertEquals(View.VISIBLE, screen.visibility(R.id.tvEmptyNewspapers))
        screen.findViewById<View>(R.id.btnBackNewspapers).performClick()
        // The back button finishes the screen.
        assertEquals(true, screen.isFinishing)
    }

    @Test
    @Config(qualifiers = "es")
    fun failedRemoteListKeepsTheBundledOne() {
        webRoot() // newspapers.example answers 404
        val screen = Robolectric.buildActivity(NewspapersActivity::class.java).setup().get()
        // A fixed wait, since a failed load leaves nothing visible to wait for.
        idleFor(1500)
        assertEquals("6 Jornais", screen.text(R.id.tvNewspaperCountBadge))
        assertEquals(listOf("Record", "PT", "48 pág.", "Hoje"), screen.cardTexts(0))
        assertEquals(View.GONE, screen.visibility(R.id.tvEmptyNewspapers))
    }

    /**
     * One item with a title, a link, an HTML description inside CDATA, a date and a thumbnail, so
     * the dialog can be checked for stripped tags and a shown image.
     */
    private val rss = """<rss><channel><title>Canal</title>
        <item><title>Governo aprova orçamento para o próximo ano</title><link>https://news.example/a</link>
        <description><![CDATA[<p>Texto <b>longo</b> do artigo.</p>]]></description>
        <pubDate>Wed, 16 Dec 2026 09:30:00 GMT</pubDate>
        <media:thumbnail url="https://img.example/a.jpg"/></item></channel></rss>"""
    /**
     * An item with only a title, which checks the fallback text and the placeholder image.
     */
    private val rssNoDesc = """<rss><channel><item><title>Última hora sem descrição</title></item></channel></rss>"""

    @Test
    fun masterModeFiltersPdfTabsAndShowsNewsWithArticleDialog() {
        webRoot("www.noticiasaominuto.com/rss/ultima-hora" to rss, "observador.pt/feed/" to rssNoDesc)
        val screen = Robolectric.buildActivity(NewspapersActivity::class.java).setup().get()
        assertEquals("Edições do Dia em PDF & Notícias em Tempo Real", screen.text(R.id.tvSubtitleNewspapers))
        idleUntil { screen.text(R.id.tvNewspaperCountBadge) == "2 Notícias" }
        assertEquals(View.GONE, screen.visibility(R.id.pbLoadingNewspapers))
        // The feeds answer in either order.
        val withText = if (screen.cardTexts(0)[1] == "AO MINUTO") 0 else 1
        // The card shows its feed's source label, "EM DIRETO" in the pages slot, and a date text
        // built from pubDate.
        assertEquals(listOf("Governo aprova orçamento para o próximo ano", "AO MINUTO", "EM DIRETO", "Hoje, 09:30"),
            screen.cardTexts(withText))

        screen.click(R.id.rvNewspapers, withText)
        var dialog = ShadowDialog.getLatestDialog()
        fun Dialog.text(id: Int) = findViewById<TextView>(id).text.toString()
        // The dialog shows the description with its HTML tags stripped, and the thumbnail image.
        assertEquals(listOf("AO MINUTO", "Hoje, 09:30", "Governo aprova orçamento para o próximo ano", "Texto longo do artigo."),
            listOf(R.id.tvDialogNewsSource, R.id.tvDialogNewsDate, R.id.tvDialogNewsTitle, R.id.tvDialogNewsDesc).map { dialog.text(it) })
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.ivDialogNewsImage).visibility)
        dialog.findViewById<Button>(R.id.btnDialogNewsClose).performClick()
        assertFalse(dialog.isShowing)

        // 1 - withText is always the other card, whichever feed answered first.
        screen.click(R.id.rvNewspapers, 1 - withText)
        dialog = ShadowDialog.getLatestDialog()
        // Without a description the dialog shows a fixed prompt and swaps the image for a
        // placeholder.
        assertEquals("Para ver a notícia completa, consulta a fonte original.", dialog.text(R.id.tvDialogNewsDesc))
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.ivDialogNewsPlaceholder).visibility)
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.ivDialogNewsImage).visibility)

        // In this mode the tabs from index 5 on filter the bundled PDF list; the sport tab matches
        // two of the six by categoria, and the magazine tab matches one.
        screen.click(R.id.rvNewspaperTabs, 6) // Desporto (PDF): keyword in categoria
        assertEquals("2 Jornais", screen.text(R.id.tvNewspaperCountBadge))
        screen.click(R.id.rvNewspaperTabs, 8) // Revistas (PDF)
        assertEquals("1 Jornais", screen.text(R.id.tvNewspaperCountBadge))
        screen.click(R.id.rvNewspaperTabs, 5) // Jornais em PDF: the whole list
        assertEquals("6 Jornais", screen.text(R.id.tvNewspaperCountBadge))
    }

    @Test
    fun lateNewsForATabTheUserLeftIsDropped() {
        webRoot("www.record.pt/rss" to rss)
        val screen = Robolectric.buildActivity(NewspapersActivity::class.java).setup().get()
        screen.click(R.id.rvNewspaperTabs, 2) // Desporto em Direto: fetch starts
        assertEquals(View.VISIBLE, screen.visibility(R.id.pbLoadingNewspapers))
        screen.click(R.id.rvNewspaperTabs, 5) // left before it answers
        idleFor(2000)
        // The late feed must neither replace the six PDF entries nor leave the spinner showing.
        assertEquals("6 Jornais", screen.text(R.id.tvNewspaperCountBadge))
        assertEquals(View.GONE, screen.findViewById<ProgressBar>(R.id.pbLoadingNewspapers).visibility)
    }
}
