/*
 * Shows a PDF one page at a time as a bitmap inside a scroll view, with page turning by buttons,
 * horizontal swipes or remote keys, and a zoom that cycles through fixed levels. An http or https
 * link is first looked up in a cache folder under an MD5-based file name, and is downloaded only
 * when no usable copy is there. A failed download is retried against a fixed list of release tags
 * before the activity gives up. The renderer, the open page and the file descriptor stay open
 * until onDestroy closes them. A delayed runnable fades out the top bar, and each user action
 * restarts its timer.
 */
package com.example.myapplication

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.view.KeyEvent
import android.view.MotionEvent
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class PdfViewerActivity : BaseActivity() {
    /**
     * Intent extra keys read in onCreate; the URL extra may also hold a local file path.
     */
    companion object {
        const val EXTRA_PDF_URL = "EXTRA_PDF_URL"
        const val EXTRA_NEWSPAPER_TITLE = "EXTRA_NEWSPAPER_TITLE"
    }

    private lateinit var scrollViewPdf: ScrollView
    private lateinit var ivPdfPage: ImageView
    private lateinit var layoutTopBar: LinearLayout
    private lateinit var tvPdfTitle: TextView
    private lateinit var tvPageIndicator: TextView
    private lateinit var tvControlsHint: TextView
    private lateinit var btnBackPdf: ImageButton
    private lateinit var btnPrevPage: ImageButton
    private lateinit var btnNextPage: ImageButton
    private lateinit var btnZoomToggle: Button

    private lateinit var layoutPdfLoading: LinearLayout
    private lateinit var tvLoadingStatus: TextView
    private lateinit var tvLoadingProgress: TextView
    private lateinit var btnCancelDownload: Button

    /**
     * Redirects are followed, including those that switch between http and https.
     */
    private val client = OkHttpClient.Builder().followRedirects(true).followSslRedirects(true).build()
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Only one page is open at a time; renderPage closes currentPage before it opens the next one.
     */
    private var pdfRenderer: PdfRenderer? = null
    private var currentPage: PdfRenderer.Page? = null
    private var currentPageIndex = 0
    private var totalPages = 0
    /**
     * Index into zoomLevels that cycleZoom advances; every render reads it, so changing it only
     * takes effect on the next renderPage call.
     */
    private var currentZoomIndex = 0
    private val zoomLevels = floatArrayOf(1.0f, 1.6f, 2.3f)

    /**
     * Kept open for the life of the renderer and closed after it in onDestroy.
     */
    private var pfd: ParcelFileDescriptor? = null
    private var downloadCall: Call? = null
    private var currentBitmap: Bitmap? = null

    /**
     * Written on ACTION_DOWN and read on ACTION_UP to measure the swipe distance.
     */
    private var touchStartX = 0f
    private var touchStartY = 0f

    /**
     * Posted 4500 ms after the last interaction by resetAutoHide; it fades the bar and the hint,
     * then sets both to GONE so they stop taking space.
     */
    private val autoHideTopBarRunnable = Runnable {
        layoutTopBar.animate().alpha(0f).setDuration(250).withEndAction {
            layoutTopBar.visibility = LinearLayout.GONE
        }.start()
        tvControlsHint.animate().alpha(0f).setDuration(300).withEndAction {
            tvControlsHint.visibility = TextView.GONE
        }.start()
    }

    // Release tags tried in order when the original download link fails
    private val fallbackTags = listOf("v9.3", "v9.2", "v9.1", "v9.0", "v8.8")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pdf_viewer)

        // Bind views
        scrollViewPdf = findViewById(R.id.scrollViewPdf)
        ivPdfPage = findViewById(R.id.ivPdfPage)
        layoutTopBar = findViewById(R.id.layoutTopBar)
        tvPdfTitle = findViewById(R.id.tvPdfTitle)
        tvPageIndicator = findViewById(R.id.tvPageIndicator)
        tvControlsHint = findViewById(R.id.tvControlsHint)
        btnBackPdf = findViewById(R.id.btnBackPdf)
        btnPrevPage = findViewById(R.id.btnPrevPage)
        btnNextPage = findViewById(R.id.btnNextPage)
        btnZoomToggle = findViewById(R.id.btnZoomToggle)

        layoutPdfLoading = findViewById(R.id.layoutPdfLoading)
        tvLoadingStatus = findViewById(R.id.tvLoadingStatus)
        tvLoadingProgress = findViewById(R.id.tvLoadingProgress)
        btnCancelDownload = findViewById(R.id.btnCancelDownload)

        // A missing title falls back to a default label; a missing URL becomes empty, so
        // openPdfSource shows a toast and closes the screen.
        val title = intent.getStringExtra(EXTRA_NEWSPAPER_TITLE) ?: "Jornal"
        val pdfUrl = intent.getStringExtra(EXTRA_PDF_URL) ?: ""

        tvPdfTitle.text = title

        // Listeners
        btnBackPdf.setOnClickListener { finish() }
        btnPrevPage.setOnClickListener {
            prevPage()
            resetAutoHide()
        }
        btnNextPage.setOnClickListener {
            nextPage()
            resetAutoHide()
        }
        btnZoomToggle.setOnClickListener {
            cycleZoom()
            resetAutoHide()
        }
        // Cancelling makes the OkHttp callbacks return early through their isCanceled checks, so
        // no failure toast appears after the screen closes.
        btnCancelDownload.setOnClickListener {
            downloadCall?.cancel()
            finish()
        }

        // Tap screen page to toggle UI bar
        ivPdfPage.setOnClickListener {
            toggleTopBar()
        }

        // Setup custom swipe + scroll interactions
        setupSwipeDetector()

        // Load the PDF from an online URL or a local file path
        openPdfSource(pdfUrl)

        resetAutoHide()
    }

    private fun setupSwipeDetector() {
        // The clickable page takes the touches over it, so the detector sits on the page. Returning
        // false lets the ScrollView keep handling vertical drags; only a qualifying ACTION_UP is consumed.
        ivPdfPage.setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    touchStartX = event.x
                    touchStartY = event.y
                    // Not consumed, so the ScrollView still receives the full gesture from its
                    // start.
                    false
                }
                MotionEvent.ACTION_UP -> {
                    val deltaX = event.x - touchStartX
                    val deltaY = event.y - touchStartY
                    // Swipe horizontal threshold check to turn pages
                    if (Math.abs(deltaX) > 160 && Math.abs(deltaX) > Math.abs(deltaY) * 1.5) {
                        if (deltaX < 0) {
                            nextPage() // Swiped left to go Forward
                        } else {
                            prevPage() // Swiped right to go Back
                        }
                        resetAutoHide()
                        true // consume event
                    } else {
                        false // allow normal ScrollView scrolling
                    }
                }
                else -> false
            }
        }
    }

    private fun toggleTopBar() {
        // Cancels the pending fade first so it cannot run on a bar the user just toggled; hiding
        // is instant, while showing restarts the 4500 ms timer.
        mainHandler.removeCallbacks(autoHideTopBarRunnable)
        if (layoutTopBar.visibility == LinearLayout.VISIBLE) {
            layoutTopBar.visibility = LinearLayout.GONE
        } else {
            layoutTopBar.visibility = LinearLayout.VISIBLE
            layoutTopBar.alpha = 1f
            resetAutoHide()
        }
    }

    private fun resetAutoHide() {
        // Removing the pending runnable before posting again means only one hide is ever queued,
        // however often this is called.
        mainHandler.removeCallbacks(autoHideTopBarRunnable)
        // A fade already running is cancelled too, so its end action cannot hide the bar again.
        layoutTopBar.animate().cancel()
        layoutTopBar.visibility = LinearLayout.VISIBLE
        layoutTopBar.alpha = 1f
        mainHandler.postDelayed(autoHideTopBarRunnable, 4500)
    }

    private fun openPdfSource(url: String) {
        if (url.isBlank()) {
            Toast.makeText(this, "Link do PDF não disponível.", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        // The trimmed URL both decides between download and local file and feeds the cache key, so
        // surrounding spaces do not create a second cache entry.
        val cleanUrl = url.trim()
        if (cleanUrl.startsWith("http://") || cleanUrl.startsWith("https://")) {
            // Online URL - reuse the cached copy if present
            val hashName = hashString(cleanUrl) + ".pdf"
            val cacheDir = File(cacheDir, "newspapers")
            cacheDir.mkdirs()
            val cachedFile = File(cacheDir, hashName)

            // Only a cached file larger than 10000 bytes is reused; a smaller or missing one is
            // downloaded again.
            if (cachedFile.exists() && cachedFile.length() > 10000) {
                initRenderer(cachedFile)
            } else {
                downloadPdf(cleanUrl, cachedFile, 0)
            }
        } else {
            // Otherwise treat it as a local file path
            val file = File(url)
            if (file.exists()) {
                initRenderer(file)
            } else {
                Toast.makeText(this, "Ficheiro local não encontrado.", Toast.LENGTH_SHORT).show()
                finish()
            }
        }
    }

    // Retries the download from the next release tag in fallbackTags
    private fun tryNextFallback(originalUrl: String, destFile: File, fallbackIndex: Int) {
        // fallbackIndex counts the tags already tried. The first failure (index 0) retries with
        // the first tag and passes 1 on, and once the index reaches the list size (5) the screen
        // closes.
        if (fallbackIndex < fallbackTags.size) {
            val tag = fallbackTags[fallbackIndex]
            // Fallback URLs keep the same last path segment, so the file name survives across
            // every retry.
            val fileName = originalUrl.substringAfterLast("/")
            val newUrl = "https://files.example/app/releases/download/$tag/$fileName"
            // Called from OkHttp callback threads, so the new request and the label change are
            // moved onto the main thread.
            runOnUiThread {
                downloadPdf(newUrl, destFile, fallbackIndex + 1)
                tvLoadingProgress.text = "A procurar edição (${tag})..."
            }
        } else {
            runOnUiThread {
                layoutPdfLoading.visibility = LinearLayout.GONE
                Toast.makeText(this, "Edição temporariamente indisponível.", Toast.LENGTH_SHORT).show()
                finish()
            }
        }
    }

    /**
     * Starts an asynchronous request and stores it in downloadCall so the cancel button and
     * onDestroy can stop it. HTTP errors and network failures both go to tryNextFallback, while
     * errors while writing the file end the screen.
     */
    private fun downloadPdf(url: String, destFile: File, fallbackIndex: Int = 0) {
        layoutPdfLoading.visibility = LinearLayout.VISIBLE
        tvLoadingStatus.text = "A descarregar ${tvPdfTitle.text}..."
        tvLoadingProgress.text = "A estabelecer ligação segura..."

        val request = Request.Builder().url(url).build()
        downloadCall = client.newCall(request)
        downloadCall?.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                if (call.isCanceled()) return
                tryNextFallback(url, destFile, fallbackIndex)
            }

            override fun onResponse(call: Call, response: Response) {
                if (!response.isSuccessful) {
                    response.close()
                    tryNextFallback(url, destFile, fallbackIndex)
                    return
                }

                val body = response.body ?: return
                val totalBytes = body.contentLength()
                // Bytes go to a .tmp file beside the target, so a cut-off download never leaves a
                // partial PDF under the cache name that openPdfSource would reuse.
                val tempFile = File(destFile.parentFile, "${destFile.name}.tmp")

                try {
                    body.byteStream().use { input ->
                        FileOutputStream(tempFile).use { output ->
                            val buffer = ByteArray(16384)
                            var bytesRead: Int
                            var downloadedBytes = 0L
                            var lastProgressUpdate = System.currentTimeMillis()

                            while (input.read(buffer).also { bytesRead = it } != -1) {
                                output.write(buffer, 0, bytesRead)
                                downloadedBytes += bytesRead

                                val now = System.currentTimeMillis()
                                // Progress labels update at most about every 150 ms, which keeps
                                // runOnUiThread posts from flooding the main thread on fast reads.
                                if (now - lastProgressUpdate > 150) {
                                    lastProgressUpdate = now
                                    val downloadedMb = downloadedBytes / 1048576.0
                                    val totalMb = totalBytes / 1048576.0
                                    // Integer percent, for example 5242880 of 20971520 bytes gives
                                    // 25. When the length is unknown (contentLength returns -1),
                                    // only the downloaded megabytes are shown.
                                    val percent = if (totalBytes > 0) ((downloadedBytes * 100) / totalBytes).toInt() else 0

                                    runOnUiThread {
                                        if (totalBytes > 0) {
                                            tvLoadingProgress.text = String.format("%.1f MB / %.1f MB (%d%%)", downloadedMb, totalMb, percent)
                                        } else {
                                            tvLoadingProgress.text = String.format("%.1f MB descarregados", downloadedMb)
                                        }
                                    }
                                }
                            }
                            output.flush()
                        }
                    }

                    // The rename publishes the finished file under its cache name; the renderer
                    // opens it on the main thread.
                    if (tempFile.renameTo(destFile)) {
                        runOnUiThread {
                            layoutPdfLoading.visibility = LinearLayout.GONE
                            initRenderer(destFile)
                        }
                    } else {
                        throw IOException("Falha ao gravar PDF em cache.")
                    }
                } catch (e: Exception) {
                    // A cancel during the read surfaces as an exception here, and is ignored
                    // because the activity is already finishing.
                    if (call.isCanceled()) return
                    runOnUiThread {
                        layoutPdfLoading.visibility = LinearLayout.GONE
                        Toast.makeText(this@PdfViewerActivity, "Falha no download do jornal.", Toast.LENGTH_SHORT).show()
                        finish()
                    }
                }
            }
        })
    }

    private fun initRenderer(file: File) {
        try {
            // PdfRenderer throws on a file it cannot parse, which lands in the catch; any page
            // previously shown is reset to the first one.
            pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
            pdfRenderer = PdfRenderer(pfd!!)
            totalPages = pdfRenderer!!.pageCount
            currentPageIndex = 0
            renderPage(currentPageIndex)
        } catch (e: Exception) {
            e.printStackTrace()
            // A cached copy that cannot be opened is deleted, so the next opening downloads it again.
            if (file.parentFile == File(cacheDir, "newspapers")) file.delete()
            Toast.makeText(this, "Não foi possível abrir este jornal.", Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    private fun renderPage(pageIndex: Int) {
        // Skips silently if no renderer is open or the index is outside 0 until totalPages.
        val renderer = pdfRenderer ?: return
        if (pageIndex < 0 || pageIndex >= totalPages) return

        try {
            // Close old page to release PdfRenderer lock
            currentPage?.close()
            currentPage = renderer.openPage(pageIndex)
            val page = currentPage!!

            // Scale up bitmaps matching window width and page layout
            val displayMetrics = resources.displayMetrics
            val baseWidth = (displayMetrics.widthPixels * 0.95).toInt()
            val zoomFactor = zoomLevels[currentZoomIndex]
            // Width comes from the screen and the zoom: a 1080 px screen gives 1026 px base, 1641
            // px at 1.6x. Widths under 600 px are raised to 600.
            val scaledWidth = (baseWidth * zoomFactor).toInt().coerceAtLeast(600)

            // Aspect ratio calculation
            val pageRatio = page.height.toFloat() / page.width.toFloat()
            // Height keeps the page aspect, so a 595 by 842 page at 1641 px wide gives about 2322
            // px, at 4 bytes per pixel in ARGB_8888.
            val scaledHeight = (scaledWidth * pageRatio).toInt()

            val bitmap = Bitmap.createBitmap(scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888)
            // The renderer draws only what the page holds, so the paper is painted white first.
            bitmap.eraseColor(Color.WHITE)
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)

            // The previous page's bitmap is recycled here, so only one rendered bitmap is held.
            currentBitmap?.recycle()
            currentBitmap = bitmap
            ivPdfPage.setImageBitmap(bitmap)

            // Update labels
            tvPageIndicator.text = "Pág. ${pageIndex + 1} / $totalPages"
            btnZoomToggle.text = "${(zoomFactor * 100).toInt()}%"

            // Scroll scrollView back to top of the current page
            scrollViewPdf.scrollTo(0, 0)

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun nextPage() {
        // Stops at the last page with a toast; prevPage stops at the first page without one.
        if (currentPageIndex + 1 < totalPages) {
            currentPageIndex++
            renderPage(currentPageIndex)
        } else {
            Toast.makeText(this, "Fim do jornal", Toast.LENGTH_SHORT).show()
        }
    }

    private fun prevPage() {
        if (currentPageIndex - 1 >= 0) {
            currentPageIndex--
            renderPage(currentPageIndex)
        }
    }

    private fun cycleZoom() {
        // Wraps through the three levels, 0 to 1 to 2 to 0, and re-renders the current page at the
        // new width.
        currentZoomIndex = (currentZoomIndex + 1) % zoomLevels.size
        renderPage(currentPageIndex)
        Toast.makeText(this, "Zoom: ${(zoomLevels[currentZoomIndex] * 100).toInt()}%", Toast.LENGTH_SHORT).show()
    }

    // TV Remote Support Overrides
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Every key press, including unhandled ones passed to super, shows the top bar and
        // restarts its hide timer.
        resetAutoHide()
        return when (keyCode) {
            KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, KeyEvent.KEYCODE_PAGE_DOWN -> {
                nextPage()
                true
            }
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                cycleZoom()
                true
            }
            KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_MEDIA_REWIND, KeyEvent.KEYCODE_PAGE_UP -> {
                prevPage()
                true
            }
            KeyEvent.KEYCODE_DPAD_DOWN -> {
                // Scrolls within a zoomed page by 180 px per press instead of turning the page.
                scrollViewPdf.smoothScrollBy(0, 180)
                true
            }
            KeyEvent.KEYCODE_DPAD_UP -> {
                scrollViewPdf.smoothScrollBy(0, -180)
                true
            }
            else -> super.onKeyDown(keyCode, event)
        }
    }

    override fun onDestroy() {
        // The page is closed before the renderer and the renderer before its descriptor, so each
        // is released while the one it depends on is still open.
        mainHandler.removeCallbacks(autoHideTopBarRunnable)
        downloadCall?.cancel()
        try {
            currentPage?.close()
            pdfRenderer?.close()
            pfd?.close()
            currentBitmap?.recycle()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        super.onDestroy()
    }

    private fun hashString(input: String): String {
        // The URL's MD5 digest as lowercase hex, two digits per byte, giving a 32-character file
        // name that is the same for the same URL.
        val bytes = MessageDigest.getInstance("MD5").digest(input.toByteArray())
        return bytes.joinToString("") { "%02x".format(it) }
    }
}
