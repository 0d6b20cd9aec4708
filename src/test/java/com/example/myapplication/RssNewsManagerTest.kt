/*
 * Checks RssNewsManager.fetchFeedsForCategory against feeds served from a temporary web root. It
 * covers parsing of titles, links, dates, descriptions and images, the dropping of duplicate and
 * short items, a feed cut off mid-body, and the caching of non-empty results. fetch idles until
 * the callback delivers the category's list and asserts that it arrives on the main looper. The
 * rss and item builders wrap items in a channel that declares the media and content prefixes. A
 * local proxy that cuts large TLS records lets one feed fail while the others in its category
 * complete.
 */
package com.example.myapplication

import android.os.Looper
import java.io.DataInputStream
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RssNewsManagerTest {
    /**
     * forceRefresh defaults to true, so each fetch requests the feeds unless a test asks for the
     * cached list.
     */
    private fun fetch(category: String, forceRefresh: Boolean = true): List<Newspaper> {
        var result: List<Newspaper>? = null
        RssNewsManager.fetchFeedsForCategory(category, forceRefresh) {
            assertTrue(Looper.myLooper() == Looper.getMainLooper())
            result = it
        }
        idleUntil { result != null }
        return result!!
    }

    private fun item(title: String, extra: String = "") = "<item><title>$title</title>$extra</item>"
    private fun rss(vararg items: String) =
        """<rss xmlns:media="m" xmlns:content="c"><channel><title>Canal</title>${items.joinToString("")}</channel></rss>"""

    @Test
    fun fetchesEveryFeedOfTheCategoryAndParsesItsItems() {
        webRoot(
            "eco.sapo.pt/feed/" to rss(item("Bolsa de Lisboa fecha em alta",
                "<link> https://eco.example/1 </link><pubDate>Wed, 16 Dec 2026 09:30:00 GMT</pubDate>" +
                "<description><![CDATA[<p>Índice &quot;PSI&quot; <b>sobe</b></p> <img src=\"https://img.example/d.jpg\">]]></description>")),
            "www.jornaldenegocios.pt/rss" to rss(item("<![CDATA[Juros <b>descem</b> em dezembro]]>",
                "<media:thumbnail url=\"https://img.example/t.jpg\"/><media:content url=\"https://img.example/c.jpg\"/>" +
                "<content:encoded>Texto completo</content:encoded>"))
        )
        // The feeds of a category finish in any order, so the list is sorted by source before
        // items are matched.
        val news = fetch("💶 Economia").sortedBy { it.sourceName }
        assertEquals(listOf("ECO", "Negócios"), news.map { it.sourceName })
        val (eco, negocios) = news
        // ECO's link is trimmed, and its CDATA description loses its HTML tags and has &quot;
        // decoded. Its image comes from the img tag inside the description.
        assertEquals(listOf("Bolsa de Lisboa fecha em alta", "https://eco.example/1", "Hoje, 09:30",
            "Índice \"PSI\" sobe", "https://img.example/d.jpg", "💶 Economia", true),
            listOf(eco.nome, eco.linkNoticia, eco.data, eco.description, eco.capaUrl, eco.categoria, eco.isRss))
        // The Negócios title has its CDATA and tags removed, and a missing pubDate gives Em
        // Direto. content:encoded becomes the description, and media:thumbnail wins over
        // media:content.
        assertEquals(listOf("Juros descem em dezembro", "Em Direto", "Texto completo", "https://img.example/t.jpg"),
            listOf(negocios.nome, negocios.data, negocios.description, negocios.capaUrl))
    }

    @Test
    fun dropsDuplicateAndShortTitlesAndTakesEnclosureOrEscapedImages() {
        val long = "Benfica vence o clássico e assume a liderança isolada do campeonato"
        webRoot(
            "www.cmjornal.pt/rss" to rss(
                item(long, "<enclosure url=\"https://img.example/e.jpg\"/>"),
                item("  ${long.uppercase()} (atualizado)  "),
                item("Curto")),
            "feeds.feedburner.com/tsf-ultimas" to rss(
                item("Sem hora", "<pubDate>ontem</pubDate><description>&lt;img src=\"https://img.example/x.jpg\"&gt;</description>"))
        )
        val news = fetch("📰 Grandes Jornais") // a category no other test fetches, as the cache outlives a test
        // The uppercased, space-padded copy with a suffix counts as a duplicate of the long title,
        // and Curto is too short, so only two items remain.
        assertEquals(setOf(long, "Sem hora"), news.map { it.nome }.toSet())
        assertEquals(2, news.size)
        // The enclosure url supplies the image when the item has no media tags.
        assertEquals("https://img.example/e.jpg", news.first { it.nome == long }.capaUrl)
        // An unparseable pubDate gives Hoje.
        assertEquals("Hoje", news.first { it.nome == "Sem hora" }.data)
        // The escaped img tag in the description still yields the image once its entities are
        // decoded.
        assertEquals("https://img.example/x.jpg", news.first { it.nome == "Sem hora" }.capaUrl)
    }

    /** A proxy in front of the stand-in that passes its TLS records on and drops the connection at the first over 10 KB. */
    private fun cuttingProxy() = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1")).also { server ->
        thread(isDaemon = true) {
            while (!server.isClosed) {
                // accept throws once the server socket is closed, which ends the loop.
                val client = runCatching { server.accept() }.getOrNull() ?: break
                // Each accepted client gets its own upstream socket to the port in standin.port,
                // with one thread copying each direction.
                val upstream = Socket("127.0.0.1", System.getProperty("standin.port").toInt())
                thread(isDaemon = true) { runCatching { client.getInputStream().copyTo(upstream.getOutputStream()) } }
                thread(isDaemon = true) {
                    runCatching {
                        val input = DataInputStream(upstream.getInputStream())
                        val output = client.getOutputStream()
                        // The upstream answers the tunnel request first. That reply is read by its
                        // exact length and forwarded before the TLS records begin.
                        output.write(ByteArray("HTTP/1.1 200 Connection established\r\n\r\n".length).also(input::readFully))
                        while (true) {
                            val header = ByteArray(5).also(input::readFully)
                            // Bytes 3 and 4 of a TLS record header give the body length, high byte
                            // first. For 0x2A and 0x10 that is 42 * 256 + 16 = 10768, which is
                            // over 10000, so the loop stops mid-body.
                            val length = (header[3].toInt() and 0xFF) * 256 + (header[4].toInt() and 0xFF)
                            if (length > 10000) break
                            output.write(header + ByteArray(length).also(input::readFully))
                        }
                    }
                    // Closing both sockets after the loop, or after any read failure, drops the
                    // client connection without the rest of the feed.
                    client.close()
                    upstream.close()
                }
            }
        }
    }

    @Test
    fun aFeedCutOffWhileItsBodyIsReadStillLetsTheCategoryFinish() {
        // Observador's 12000-character description yields a TLS record over 10000 bytes, so that
        // feed is cut while the category still returns the other item.
        webRoot("www.noticiasaominuto.com/rss/ultima-hora" to rss(item("Última hora no país")),
            "observador.pt/feed/" to rss(item("Notícia longa demais", "<description>${"x".repeat(12000)}</description>")))
        val proxy = cuttingProxy()
        // HTTPS requests go through the cutting proxy while this test runs. finally puts back the
        // standin.port value so later tests use that server again.
        System.setProperty("https.proxyPort", proxy.localPort.toString())
        try {
            assertEquals(listOf("Última hora no país"), fetch("⚡ Ao Minuto").map { it.nome })
        } finally {
            System.setProperty("https.proxyPort", System.getProperty("standin.port"))
            proxy.close()
        }
    }

    @Test
    fun failedFeedsAddNothingAndAnEmptyResultIsNotCached() {
        // The RTP feed is truncated XML and no other feed of the category is served, so the result
        // is empty.
        val root = webRoot("www.rtp.pt/noticias/rss" to "<rss><channel><item><title>broken")
        assertEquals(emptyList<Newspaper>(), fetch("📺 TV Notícias"))

        // Files added to the root are served on later requests. Finding the CNN item with
        // forceRefresh false shows that the empty result was not cached.
        File(root, "cnnportugal.iol.pt/rss").apply { parentFile.mkdirs() }.writeText(rss(item("Notícia da CNN Portugal")))
        assertEquals(listOf("Notícia da CNN Portugal"), fetch("📺 TV Notícias", forceRefresh = false).map { it.nome })

        root.deleteRecursively() // the cached list answers without a request
        assertEquals(listOf("Notícia da CNN Portugal"), fetch("📺 TV Notícias", forceRefresh = false).map { it.nome })
        // An unknown category yields an empty list.
        assertEquals(emptyList<Newspaper>(), fetch("Desconhecida"))
    }
}
