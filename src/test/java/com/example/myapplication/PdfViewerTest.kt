/*
 * Drives PdfViewerActivity under Robolectric with native graphics. The PDFs are built in memory
 * with PDFBox and are served from a temporary web root, stored in the app's cache, or written as
 * local files. Each test starts the activity through open, which puts the URL and a title in the
 * intent. It then pumps the main looper with idleUntil while downloading and rendering run off it.
 * Page, zoom and top-bar state are read back from the views, and each closing path is checked
 * through the latest toast and isFinishing.
 */
package com.example.myapplication

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import org.apache.pdfbox.pdfwriter.compress.CompressParameters
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PdfViewerTest {
    /** A PDF of [pages] A4 pages, each a black block; [padding] bytes of metadata make it larger. */
    private fun pdf(pages: Int, padding: Int = 0): ByteArray = PDDocument().use { doc ->
        repeat(pages) {
            val page = PDPage(PDRectangle.A4).also(doc::addPage)
            // The rectangle spans 50 to 350 points from the page's lower-left corner, so on a 595
            // by 842 point A4 page it fills a lower-left area that the pixel checks in the first
            // test rely on.
            PDPageContentStream(doc, page).use { it.addRect(50f, 50f, 300f, 300f); it.fill() }
        }
        // The padding goes into the document information dictionary, and saving with
        // NO_COMPRESSION keeps it from shrinking, so a larger padding makes a larger file.
        doc.documentInformation.setCustomMetadataValue("pad", "x".repeat(padding))
        ByteArrayOutputStream().also { doc.save(it, CompressParameters.NO_COMPRESSION) }.toByteArray()
    }

    /**
     * setup() takes the activity through create, start and resume before returning, so its first
     * state, such as the loading text, can be read at once.
     */
    private fun open(url: String) = Robolectric.buildActivity(PdfViewerActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), PdfViewerActivity::class.java)
            .putExtra(PdfViewerActivity.EXTRA_PDF_URL, url)
            .putExtra(PdfViewerActivity.EXTRA_NEWSPAPER_TITLE, "Record (Hoje)")).setup().get()

    private fun PdfViewerActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Calls onKeyDown directly rather than dispatching the event through the window, so only the
     * activity's own key handling is exercised.
     */
    private fun PdfViewerActivity.key(code: Int) = onKeyDown(code, KeyEvent(KeyEvent.ACTION_DOWN, code))

    private fun PdfViewerActivity.swipe(fromX: Float, toX: Float) {
        val time = SystemClock.uptimeMillis()
        val scroll = findViewById<View>(R.id.scrollViewPdf)
        // Down and up share the same y and are 100 ms apart, so only the horizontal distance
        // changes between swipes: 250 to 50 is a 200-pixel left swipe, while 250 to 150 is only
        // 100.
        scroll.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, fromX, 300f, 0))
        scroll.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, toX, 300f, 0))
    }

    private fun closesWith(url: String, toast: String) {
        val viewer = open(url)
        // The viewer finishes asynchronously after an error, so the looper must run until it is
        // finishing before the toast is read.
        idleUntil { viewer.isFinishing }
        assertEquals(toast, ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun downloadsRendersAndPagesByButtonsKeysAndSwipes() {
        webRoot("newspapers.example/pdf/record.pdf" to pdf(3))
        val viewer = open("https://newspapers.example/pdf/record.pdf")
        // Read before idling: the loading text with the intent's title is on screen while the
        // download is still pending.
        assertEquals("A descarregar Record (Hoje)...", viewer.text(R.id.tvLoadingStatus))
        idleUntil { viewer.text(R.id.tvPageIndicator) == "Pág. 1 / 3" }
        assertEquals(View.GONE, viewer.findViewById<View>(R.id.layoutPdfLoading).visibility)
        val page = (viewer.findViewById<ImageView>(R.id.ivPdfPage).drawable as BitmapDrawable).bitmap
        // The block covers PDF x and y from 50 to 350, measured from the bottom. A point a quarter
        // across and seven eighths down sits about 149 points right and 105 up, inside the block,
        // so it is black. A point one eighth down is near the top of the page, outside the block,
        // so it is white.
        assertEquals(0xFF000000.toInt(), page.getPixel(page.width / 4, page.height - page.height / 8))
        assertEquals(0xFFFFFFFF.toInt(), page.getPixel(page.width / 4, page.height / 8))

        viewer.findViewById<View>(R.id.btnNextPage).performClick()
        assertEquals("Pág. 2 / 3", viewer.text(R.id.tvPageIndicator))
        viewer.key(KeyEvent.KEYCODE_DPAD_RIGHT)
        // After these two keys the indicator shows the last page and the end-of-paper toast has
        // been shown.
        viewer.key(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD)
        assertEquals("Pág. 3 / 3", viewer.text(R.id.tvPageIndicator))
        assertEquals("Fim do jornal", ShadowToast.getTextOfLatestToast())
        viewer.swipe(250f, 50f) // left swipe at the last page: stays
        // A right swipe goes back to page 2 and the previous button to page 1. DPAD_LEFT leaves it
        // at page 1, and a left swipe then moves forward to page 2.
        viewer.swipe(50f, 250f)
        viewer.findViewById<View>(R.id.btnPrevPage).performClick()
        assertEquals("Pág. 1 / 3", viewer.text(R.id.tvPageIndicator))
        viewer.key(KeyEvent.KEYCODE_DPAD_LEFT)
        viewer.swipe(250f, 50f)
        assertEquals("Pág. 2 / 3", viewer.text(R.id.tvPageIndicator))
        viewer.swipe(250f, 150f) // too short to turn
        assertEquals("Pág. 2 / 3", viewer.text(R.id.tvPageIndicator))

        assertEquals("100%", viewer.text(R.id.btnZoomToggle))
        // The zoom button cycles 100, 160, 230 and back to 100, and DPAD_CENTER and ENTER step
        // through the same cycle.
        viewer.findViewById<View>(R.id.btnZoomToggle).performClick()
        assertEquals("160%", viewer.text(R.id.btnZoomToggle))
        viewer.key(KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals("230%", viewer.text(R.id.btnZoomToggle))
        viewer.key(KeyEvent.KEYCODE_ENTER)
        assertEquals("100%", viewer.text(R.id.btnZoomToggle))

        val topBar = viewer.findViewById<View>(R.id.layoutTopBar)
        // After five seconds without input the top bar hides. The first BACK then brings the bar
        // back instead of closing, and only the back button finishes the activity.
        idleFor(5000)
        assertEquals(View.GONE, topBar.visibility)
        viewer.key(KeyEvent.KEYCODE_BACK)
        assertEquals(View.VISIBLE, topBar.visibility)
        viewer.findViewById<View>(R.id.btnBackPdf).performClick()
        assertTrue(viewer.isFinishing)
    }

    private fun cachedCopy(url: String): File {
        // Builds the expected cache file name: the lowercase hex MD5 of the URL, in a newspapers
        // folder under the cache directory.
        val name = MessageDigest.getInstance("MD5").digest(url.toByteArray()).joinToString("") { "%02x".format(it) }
        return File(RuntimeEnvironment.getApplication().cacheDir, "newspapers/$name.pdf").apply { parentFile.mkdirs() }
    }

    @Test
    fun reusesALargeCachedCopyWithoutARequest() {
        webRoot() // every request would be a 404
        val url = "https://newspapers.example/pdf/cached.pdf"
        // Padding the file to well over 12000 bytes makes this the large cached copy that the test
        // name calls for. The cache key is the untrimmed URL.
        cachedCopy(url).writeBytes(pdf(2, padding = 12000))
        // The URL is padded with spaces, so a cache hit shows it is trimmed before its cache name
        // is derived. The indicator is read without idling because no download has to finish.
        val viewer = open("  $url ")
        assertEquals("Pág. 1 / 2", viewer.text(R.id.tvPageIndicator))
    }

    @Test
    fun anUnreadableCachedCopyIsDroppedAndDownloadedAgain() {
        val url = "https://newspapers.example/pdf/corrupt.pdf"
        webRoot("newspapers.example/pdf/corrupt.pdf" to pdf(1))
        // 12000 bytes of text that cannot be parsed as a PDF sit under the URL's cache name.
        cachedCopy(url).writeText("x".repeat(12000))
        // The first open fails on the cached copy and closes. The second open downloads the served
        // PDF, which shows the bad copy was not kept.
        closesWith(url, "Não foi possível abrir este jornal.")
        val viewer = open(url)
        idleUntil { viewer.text(R.id.tvPageIndicator) == "Pág. 1 / 1" }
    }

    @Test
    fun failedDownloadTriesTheFallbackTagsInOrder() {
        // Nothing is served at the requested host, so the viewer falls back to release tags.
        // Reaching page 1 / 1 shows the v9.1 PDF was used rather than the text under v8.8.
        webRoot("files.example/app/releases/download/v9.1/jornal.pdf" to pdf(1),
            "files.example/app/releases/download/v8.8/jornal.pdf" to "not this one")
        val viewer = open("https://newspapers.example/pdf/jornal.pdf")
        idleUntil { viewer.text(R.id.tvPageIndicator) == "Pág. 1 / 1" }

        // With an empty root every URL, fallbacks included, answers 404, which ends in the
        // unavailable-edition toast.
        webRoot()
        closesWith("https://newspapers.example/pdf/outro.pdf", "Edição temporariamente indisponível.")
    }

    @Test
    fun opensLocalFilesAndClosesOnBlankMissingOrUnparsableSources() {
        val dir = RuntimeEnvironment.getApplication().filesDir
        val local = File(dir, "local.pdf").apply { writeBytes(pdf(4)) }
        // A plain path with no scheme is opened from disk with no download, so the indicator is
        // ready right after setup.
        assertEquals("Pág. 1 / 4", open(local.path).text(R.id.tvPageIndicator))

        // A blank URL, a path to no file, and a file that is not a PDF each close the viewer with
        // their own toast.
        closesWith("", "Link do PDF não disponível.")
        closesWith(File(dir, "none.pdf").path, "Ficheiro local não encontrado.")
        closesWith(File(dir, "bad.pdf").apply { writeText("not a pdf") }.path, "Não foi possível abrir este jornal.")
    }

    @Test
    fun cancelStopsTheDownloadAndCloses() {
        webRoot("newspapers.example/pdf/record.pdf" to pdf(1))
        val viewer = open("https://newspapers.example/pdf/record.pdf")
        // Cancelling while the download is in flight finishes the viewer at once. Idling a second
        // afterwards shows that the end of the download raises no toast.
        viewer.findViewById<View>(R.id.btnCancelDownload).performClick()
        assertTrue(viewer.isFinishing)
        idleFor(1000)
        assertEquals(null, ShadowToast.getTextOfLatestToast())
    }
}
