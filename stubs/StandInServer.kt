/*
 * Stand-in for the web and for the reseller panel, which these machines cannot reach.
 * One server on 127.0.0.1:<standin.port> (54321, the port of the supabase_url setting):
 * - as the JVM's http and https proxy (http(s).proxyHost/proxyPort), it serves ROOT/<host>/<path>
 *   for any host ("/" is index.html, the query is ignored), 404 otherwise; https arrives as CONNECT
 *   and gets a certificate minted for its host, signed by a CA written to javax.net.ssl.trustStore;
 * - a POST that comes direct is the panel's sync RPC: the body's p_device_id, then p_reseller_id, is
 *   looked up in ROOT/panel.json (an object of rows by id) and answered [row], or [] when neither is there.
 * ROOT is the system property standin.root, read on every request, so a test can give its own.
 */
package stubs

import com.google.gson.JsonParser
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyStore
import javax.net.ssl.SSLSocket
import kotlin.concurrent.thread
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

object StandInServer {
    private val port get() = System.getProperty("standin.port", "54321").toInt()
    private val root get() = File(System.getProperty("standin.root", "stubs/root"))

    /** Starts the server once per JVM (Robolectric loads this class again in each sandbox). */
    @Synchronized
    fun start() {
        if (System.getProperty("standin.started") != null) return
        val ca = HeldCertificate.Builder().certificateAuthority(0).commonName("Stand-in CA").build()
        val trustStore = File(System.getProperty("javax.net.ssl.trustStore"))
        trustStore.parentFile.mkdirs()
        val keyStore = KeyStore.getInstance("PKCS12").apply { load(null, null) }
        keyStore.setCertificateEntry("ca", ca.certificate)
        FileOutputStream(trustStore).use {
            keyStore.store(it, System.getProperty("javax.net.ssl.trustStorePassword").toCharArray())
        }
        val server = ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))
        System.setProperty("standin.started", "true")
        thread(isDaemon = true, name = "stand-in") {
            while (true) {
                val socket = server.accept()
                thread(isDaemon = true) { runCatching { serve(socket, ca) } }
            }
        }
    }

    private fun serve(socket: Socket, ca: HeldCertificate) = socket.use {
        var input = socket.getInputStream()
        var output = socket.getOutputStream()
        var head = readHead(input) ?: return
        var tunnelled = false
        if (head[0].startsWith("CONNECT ")) {
            val host = head[0].split(" ")[1].substringBefore(":")
            output.write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray())
            output.flush()
            val leaf = HeldCertificate.Builder().addSubjectAlternativeName(host).signedBy(ca).build()
            val tls = HandshakeCertificates.Builder().heldCertificate(leaf, ca.certificate).build()
                .sslSocketFactory().createSocket(socket, host, port, true) as SSLSocket
            tls.useClientMode = false
            input = tls.inputStream
            output = tls.outputStream
            head = readHead(input) ?: return
            tunnelled = true
        }
        val (method, target) = head[0].split(" ")
        val headers = head.drop(1).associate { it.substringBefore(":").trim().lowercase() to it.substringAfter(":").trim() }
        val body = ByteArray(headers["content-length"]?.toInt() ?: 0)
        var read = 0
        while (read < body.size) read += input.read(body, read, body.size - read).also { if (it < 0) return }

        if (method == "POST" && !tunnelled && target.startsWith("/")) {
            respond(output, 200, panelAnswer(String(body)).toByteArray())
            return
        }
        val url = if (target.startsWith("http://")) target.removePrefix("http://") else headers["host"] + target
        val host = url.substringBefore("/").substringBefore(":")
        val path = "/" + url.substringAfter("/", "").substringBefore("?")
        val file = File(root, host + if (path == "/") "/index.html" else path)
        if (file.isFile) respond(output, 200, file.readBytes()) else respond(output, 404, "Not found".toByteArray())
    }

    private fun panelAnswer(body: String): String {
        val rowsFile = File(root, "panel.json")
        if (!rowsFile.isFile) return "[]"
        val rows = JsonParser.parseString(rowsFile.readText()).asJsonObject
        val request = JsonParser.parseString(body).asJsonObject
        val row = listOf("p_device_id", "p_reseller_id")
            .mapNotNull { request.get(it)?.asString }
            .firstNotNullOfOrNull { rows.get(it) }
        return if (row == null) "[]" else "[$row]"
    }

    /** Reads the request head byte by byte, so nothing past the blank line is consumed before TLS starts. */
    private fun readHead(input: InputStream): List<String>? {
        val head = StringBuilder()
        while (!head.endsWith("\r\n\r\n")) {
            val b = input.read()
            if (b < 0) return null
            head.append(b.toChar())
        }
        return head.trim().lines()
    }

    private fun respond(output: OutputStream, status: Int, body: ByteArray) {
        val reason = if (status == 200) "OK" else "Not Found"
        output.write("HTTP/1.1 $status $reason\r\nContent-Length: ${body.size}\r\nConnection: close\r\n\r\n".toByteArray())
        output.write(body)
        output.flush()
    }
}
