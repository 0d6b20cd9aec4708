/*
 * Fetches RSS feeds for a named news category and turns their items into Newspaper objects,
 * keeping the results in an in-memory cache. fetchFeedsForCategory looks up the category's feed
 * list and enqueues one OkHttp call per feed; each callback parses its body with parseXml and adds
 * the items to a shared list under a lock. An atomic count of pending feeds lets whichever
 * callback finishes last deduplicate by title, store the list in categoryCache and post it to the
 * main thread. parseXml relies on cleanHtml, extractImageFromHtml and formatPubDate to tidy each
 * item's text, image and time.
 */
package com.example.myapplication

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.Html
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory
import java.io.IOException
import java.io.StringReader
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Agregador RSS: faz requests HTTP via OkHttp Client
 * e lê os itens (<item>) em formato XML através do nativo [XmlPullParser].
 */
object RssNewsManager {
    /**
     * Pairs a feed URL with the label stored as sourceName on every item parsed from that feed.
     */
    data class FeedConfig(val url: String, val sourceName: String)

    /**
     * Shared by every request, with a 7-second connect timeout and an 8-second read timeout, after
     * which a call ends in onFailure.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(7, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .followRedirects(true)
        .followSslRedirects(true)
        .build()
    /**
     * Bound to the main looper, so onResult always runs on the main thread, whether the list came
     * from the cache, an unknown category or the last network callback.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    // Cache em memória das notícias por categoria
    private val categoryCache = ConcurrentHashMap<String, List<Newspaper>>()

    // Feeds RSS associados a cada categoria
    private val categoryFeeds: Map<String, List<FeedConfig>> = mapOf(
        "⚡ Ao Minuto" to listOf(
            FeedConfig("https://www.noticiasaominuto.com/rss/ultima-hora", "Ao Minuto"),
            FeedConfig("https://observador.pt/feed/", "Observador")
        ),
        "📺 TV Notícias" to listOf(
            FeedConfig("https://www.rtp.pt/noticias/rss", "RTP"),
            FeedConfig("https://cnnportugal.iol.pt/rss", "CNN Portugal"),
            FeedConfig("https://www.cmjornal.pt/rss", "CMTV / CM")
        ),
        "⚽ Desporto em Direto" to listOf(
            FeedConfig("https://www.record.pt/rss", "Record"),
            FeedConfig("https://maisfutebol.iol.pt/rss", "MaisFutebol"),
            FeedConfig("https://www.noticiasaominuto.com/rss/desporto", "Desporto"),
            FeedConfig("https://sportinforma.sapo.pt/rss", "SAPO Desporto")
        ),
        "📰 Grandes Jornais" to listOf(
            FeedConfig("https://www.cmjornal.pt/rss", "Correio da Manhã"),
            FeedConfig("https://feeds.feedburner.com/jn-ultimas", "Jornal de Notícias"),
            FeedConfig("https://feeds.feedburner.com/PublicoRSS", "Público"),
            FeedConfig("https://feeds.feedburner.com/tsf-ultimas", "TSF")
        ),
        "💶 Economia" to listOf(
            FeedConfig("https://eco.sapo.pt/feed/", "ECO"),
            FeedConfig("https://www.jornaldenegocios.pt/rss", "Negócios")
        )
    )

    /**
     * Descarrega de forma assíncrona os elementos de todos os feeds ligados à categoria,
     * limpos e sem duplicados; o resultado é entregue na thread principal.
     */
    fun fetchFeedsForCategory(category: String, forceRefresh: Boolean = false, onResult: (List<Newspaper>) -> Unit) {
        // Se já temos cache e não foi pedido refresh forçado, devolvemos de imediato!
        if (!forceRefresh) {
            // A cached empty list counts as no cache, so a category whose feeds all failed or
            // yielded nothing is fetched again on the next call.
            categoryCache[category]?.let { cached ->
                if (cached.isNotEmpty()) {
                    // Posted rather than called directly, so cached results also reach the caller
                    // asynchronously on the main thread, just as network results do.
                    mainHandler.post {
                        onResult(cached)
                    }
                    return
                }
            }
        }

        // An unknown category name maps to no feeds and yields an empty list without sending any
        // request.
        val feeds = categoryFeeds[category] ?: emptyList()
        if (feeds.isEmpty()) {
            mainHandler.post {
                onResult(emptyList())
            }
            return
        }

        // Written from OkHttp callback threads, so every access goes through synchronized on this
        // list.
        val collectedItems = mutableListOf<Newspaper>()
        // Counts feeds still outstanding. Each feed decrements it exactly once, on success, on an
        // HTTP error or on failure, so the last one to finish triggers the merge; with three
        // feeds, the third completion takes it from 1 to 0.
        val pendingCount = AtomicInteger(feeds.size)

        feeds.forEach { cfg ->
            val req = Request.Builder()
                .url(cfg.url)
                .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36")
                .header("Accept", "application/rss+xml, application/xml, text/xml, */*")
                .build()

            val call = client.newCall(req)
            // enqueue returns at once and callbacks run on OkHttp's dispatcher threads, so
            // fetchFeedsForCategory returns before any feed has loaded.
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    checkFinished()
                }

                // A non-2xx response adds nothing but still counts as finished, and use closes the
                // response in either case.
                override fun onResponse(call: Call, response: Response) {
                    response.use {
                        if (it.isSuccessful) {
                            // A missing body, or one cut off while it is read, becomes an empty
                            // string, which parseXml returns as an empty list.
                            val xmlContent = try { it.body?.string() } catch (e: IOException) { null } ?: ""
                            val parsedItems = parseXml(xmlContent, cfg.sourceName, category)
                            synchronized(collectedItems) {
                                collectedItems.addAll(parsedItems)
                            }
                        }
                    }
                    // Called after the use block, so the response is closed before the possibly
                    // final merge runs.
                    checkFinished()
                }

                private fun checkFinished() {
                    // decrementAndGet is atomic, so exactly one callback sees zero and builds the
                    // result, however the responses interleave.
                    if (pendingCount.decrementAndGet() == 0) {
                        // Todas as fontes da categoria responderam ou falharam!
                        // Aplica remoção rigorosa de duplicados (reposts idênticos)
                        val seenTitles = mutableSetOf<String>()
                        val uniqueItems = mutableListOf<Newspaper>()
                        
                        synchronized(collectedItems) {
                            // Titles are compared by their first 50 characters after trimming and
                            // lowercasing, so a headline carried by two feeds keeps only the copy
                            // collected first. Titles of five characters or fewer after this step
                            // are dropped entirely.
                            collectedItems.forEach { item ->
                                val cleanTitle = item.nome.trim().lowercase().take(50)
                                if (cleanTitle.length > 5 && seenTitles.add(cleanTitle)) {
                                    uniqueItems.add(item)
                                }
                            }
                        }
                        
                        // Guarda em cache para os próximos pedidos da mesma categoria
                        categoryCache[category] = uniqueItems
                        
                        // The posted lambda hands over uniqueItems, the same list object just
                        // stored in the cache.
                        mainHandler.post {
                            onResult(uniqueItems)
                        }
                    }
                }
            })
        }
    }

    /**
     * Processador textual do protocolo XML RSS via nativo [XmlPullParser].
     */
    private fun parseXml(xmlString: String, sourceName: String, category: String): List<Newspaper> {
        val items = mutableListOf<Newspaper>()
        // Blank input skips the parser entirely.
        if (xmlString.isBlank()) return items

        try {
            val factory = XmlPullParserFactory.newInstance()
            // With namespaces off, parser.name returns the prefixed name, which is why tags below
            // are matched as media:content or content:encoded.
            factory.isNamespaceAware = false // Simplifica extração de prefixos (ex: media:content)
            val parser = factory.newPullParser()
            parser.setInput(StringReader(xmlString))

            var eventType = parser.eventType
            var inItem = false
            var currentTitle = ""
            var currentLink = ""
            var currentDesc = ""
            var currentPubDate = ""
            var currentImage = ""
            // currentTag holds the lowercased name of the most recently opened element. It is
            // reset at every end tag, so text that follows a closed child is not added to that
            // child's field.
            var currentTag = ""

            // Events are handled in document order. Anything outside an item, such as the
            // channel's own title, is ignored because inItem is false.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                when (eventType) {
                    XmlPullParser.START_TAG -> {
                        currentTag = parser.name.lowercase()
                        // Each item start clears the accumulated fields, so values from the
                        // previous item never carry into the next.
                        if (currentTag == "item") {
                            inItem = true
                            currentTitle = ""
                            currentLink = ""
                            currentDesc = ""
                            currentPubDate = ""
                            currentImage = ""
                        } else if (inItem) {
                            // Se estivermos num elemento de notícia, procuramos por miniaturas em atributos
                            val attrUrl = when (currentTag) {
                                "media:thumbnail", "media:content", "enclosure" -> parser.getAttributeValue(null, "url")
                                else -> null
                            }
                            // Only the first image attribute found in an item is kept, so a
                            // media:thumbnail listed before a media:content wins.
                            if (!attrUrl.isNullOrBlank() && currentImage.isBlank()) {
                                currentImage = attrUrl
                            }
                        }
                    }
                    XmlPullParser.TEXT -> {
                        if (inItem) {
                            val text = parser.text ?: ""
                            // pubdate is matched in lower case because currentTag was lowercased,
                            // so a pubDate element lands here. description and content:encoded
                            // both feed the summary and are concatenated when an item has both.
                            when (currentTag) {
                                "title" -> currentTitle += text
                                "link" -> currentLink += text
                                "description", "content:encoded" -> currentDesc += text
                                "pubdate" -> currentPubDate += text
                            }
                        }
                    }
                    XmlPullParser.END_TAG -> {
                        val endTag = parser.name.lowercase()
                        if (endTag == "item") {
                            inItem = false
                            val cleanTitle = cleanHtml(currentTitle)
                            // Items whose title is empty after HTML cleaning are dropped without
                            // error.
                            if (cleanTitle.isNotBlank()) {
                                // Busca imagem dentro do código HTML da descrição se não houver imagem estruturada
                                if (currentImage.isBlank()) {
                                    // The image fallback reads the raw description, before
                                    // cleanHtml strips its img tags.
                                    currentImage = extractImageFromHtml(currentDesc)
                                }

                                val cleanDesc = cleanHtml(currentDesc)
                                val formattedDate = formatPubDate(currentPubDate)

                                // The id combines the current time with the item's position in
                                // this feed's list, giving for example rss_<millis>_0 and then
                                // rss_<millis>_1.
                                items.add(
                                    Newspaper(
                                        id = "rss_${System.currentTimeMillis()}_${items.size}",
                                        nome = cleanTitle,
                                        categoria = category,
                                        data = formattedDate,
                                        pais = "PT",
                                        paginas = 0,
                                        capaUrl = currentImage,
                                        linkNoticia = currentLink.trim(),
                                        description = cleanDesc,
                                        isRss = true,
                                        sourceName = sourceName
                                    )
                                )
                            }
                        }
                        // Cleared on every end tag, so whitespace between elements is not appended
                        // to the last field read.
                        currentTag = ""
                    }
                }
                eventType = parser.next()
            }
        } catch (e: Exception) {
            // A malformed document stops parsing here, but items completed before the error are
            // still returned.
            e.printStackTrace()
        }
        return items
    }

    private fun cleanHtml(raw: String): String {
        // Blank input short-circuits to an empty string.
        if (raw.isBlank()) return ""
        // Remove CDATA tags
        val unCdata = raw.replace(Regex("<!\\[CDATA\\[(.*?)\\]\\]>", RegexOption.DOT_MATCHES_ALL)) { it.groupValues[1] }
        // Converte caracteres de HTML (ex: entidades &quot;) e remove tags de HTML
        val text = try {
            // CDATA wrappers are unwrapped first so that their contents are treated as HTML.
            // FROM_HTML_MODE_LEGACY exists only from API 24 (N), so older devices use the
            // deprecated one-argument form, and both decode entities and drop tags.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Html.fromHtml(unCdata, Html.FROM_HTML_MODE_LEGACY).toString()
            } else {
                @Suppress("DEPRECATION")
                Html.fromHtml(unCdata).toString()
            }
        } catch (e: Exception) {
            // Em caso de erro, remove apenas as tags
            unCdata.replace(Regex("<[^>]*>"), " ")
        }
        // The placeholder character fromHtml leaves for each image is dropped. Runs of whitespace,
        // including the newlines fromHtml emits for block tags, collapse to single spaces, so
        // " A\n\nB " becomes "A B".
        return text.replace("\uFFFC", " ").replace("\\s+".toRegex(), " ").trim()
    }

    private fun extractImageFromHtml(html: String): String {
        // Finds the first http or https src of an img tag, in single or double quotes. Relative or
        // protocol-less sources do not match.
        val regexImg = "<img[^>]+src=[\"'](https?://[^\"']+)[\"']".toRegex(RegexOption.IGNORE_CASE)
        val match = regexImg.find(html)
        if (match != null) {
            return match.groupValues[1]
        }
        // Tenta extrair de tags <img> codificadas em entidades HTML
        val regexEnc = "&lt;img[^&]+src=[\"'](https?://[^\"']+)[\"']".toRegex(RegexOption.IGNORE_CASE)
        // A second pass covers descriptions whose markup is itself entity-escaped, as in &lt;img
        // src="...". The [^&]+ span stops at the next entity, so src must come before any other
        // escaped character.
        val matchEnc = regexEnc.find(html)
        return matchEnc?.groupValues?.get(1) ?: ""
    }

    private fun formatPubDate(rawDate: String): String {
        // Items without a pubDate are labelled Em Direto.
        if (rawDate.isBlank()) return "Em Direto"
        // Extrai a hora de formatos como "Sat, 23 May 2026 15:00:00 GMT" -> "Hoje, 15:00"
        val regexTime = "\\b(\\d{1,2}:\\d{2})\\b".toRegex()
        // Only the first h:mm or hh:mm time in the string is kept, with no date or timezone
        // conversion. A pubDate ending 09:30:00 GMT gives Hoje, 09:30, and no match gives Hoje.
        val match = regexTime.find(rawDate)
        return if (match != null) {
            "Hoje, ${match.groupValues[1]}"
        } else {
            "Hoje"
        }
    }
}
