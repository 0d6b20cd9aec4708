/*
 * Stand-in for the device's native PDF renderer, page part: a shadow of PdfRenderer.Page that
 * draws the page with Apache PDFBox. Registered in src/test/resources/robolectric.properties.
 */
package stubs

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import java.awt.image.BufferedImage
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.rendering.ImageType
import org.apache.pdfbox.rendering.PDFRenderer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow

@Implements(PdfRenderer.Page::class)
class ShadowPdfRendererPage {
    private lateinit var document: PDDocument
    private var index = 0

    @Implementation
    fun __constructor__(outer: PdfRenderer, index: Int) {
        document = Shadow.extract<ShadowPdfRenderer>(outer).document
        this.index = index
    }

    @Implementation
    fun getWidth(): Int = document.getPage(index).mediaBox.width.toInt()

    @Implementation
    fun getHeight(): Int = document.getPage(index).mediaBox.height.toInt()

    /** With no matrix the page is scaled to the bitmap and drawn over what the bitmap holds. */
    @Implementation
    fun render(destination: Bitmap, destClip: Rect?, transform: Matrix?, renderMode: Int) {
        val width = destination.width
        val height = destination.height
        val pixels = IntArray(width * height).also { destination.getPixels(it, 0, width, 0, 0, width, height) }
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
        image.setRGB(0, 0, width, height, pixels, 0, width)
        val page = PDFRenderer(document).renderImage(index, width / document.getPage(index).mediaBox.width, ImageType.ARGB)
        image.createGraphics().apply { drawImage(page, 0, 0, null) }.dispose()
        destination.setPixels(image.getRGB(0, 0, width, height, pixels, 0, width), 0, width, 0, 0, width, height)
    }

    @Implementation
    fun close() = Unit

    @Implementation
    fun finalize() = Unit
}
