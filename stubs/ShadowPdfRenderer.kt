/*
 * Stand-in for the device's native PDF renderer, which Robolectric lacks: a shadow of
 * android.graphics.pdf.PdfRenderer backed by Apache PDFBox, with the members PdfViewerActivity calls.
 * Registered in src/test/resources/robolectric.properties.
 */
package stubs

import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.FileInputStream
import java.nio.ByteBuffer
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    @RealObject
    private lateinit var real: PdfRenderer
    lateinit var document: PDDocument
    private lateinit var input: ParcelFileDescriptor

    /** Reads the file from offset 0; an unparsable one throws IOException, as the real renderer does. */
    @Implementation
    fun __constructor__(input: ParcelFileDescriptor) {
        // The stream is not closed: that would close the descriptor, which the renderer owns.
        val channel = FileInputStream(input.fileDescriptor).channel
        val bytes = ByteBuffer.allocate(channel.size().toInt())
        while (bytes.hasRemaining() && channel.read(bytes, bytes.position().toLong()) >= 0) Unit
        document = Loader.loadPDF(bytes.array())
        this.input = input
    }

    @Implementation
    fun getPageCount(): Int = document.numberOfPages

    @Implementation
    fun openPage(index: Int): PdfRenderer.Page = ReflectionHelpers.callConstructor(
        PdfRenderer.Page::class.java,
        ClassParameter.from(PdfRenderer::class.java, real),
        ClassParameter.from(Int::class.javaPrimitiveType, index)
    )

    @Implementation
    fun close() {
        document.close()
        input.close()
    }

    // The real finalizer touches a CloseGuard that the shadowed constructor never made.
    @Implementation
    fun finalize() = Unit
}
