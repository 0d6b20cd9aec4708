/*
 * Builds the list of upcoming televised matches by showing stored data first and then replacing it
 * with freshly downloaded data. loadOrRefresh reads the cache file, or the bundled asset when the
 * cache is empty, and filters out finished matches. It then starts a background thread that
 * scrapes an HTML page and, if that yields nothing, downloads a JSON feed. Fresh results are
 * filtered, written back to the cache and delivered on the main thread. The parsing helpers turn
 * raw HTML fragments into normalised date, time, competition and channel strings for SportsMatch.
 */
package com.example.myapplication

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import java.io.File
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.regex.Matcher
import java.util.regex.Pattern
import okhttp3.OkHttpClient
import okhttp3.Request

object SportsAgendaManager {
    /**
     * Stored under context.cacheDir, so the system may delete it; loadCachedMatches then falls
     * back to the bundled asset.
     */
    private const val CACHE_FILE_NAME = "sports_agenda_cache.json"
    /**
     * JSON feed in the same SportsAgendaFeed shape as the cache, fetched only when scraping
     * returns no matches.
     */
    private const val REMOTE_FALLBACK_URL = "https://raw.githubusercontent.com/example-org/sports-agenda/main/data/agenda_jogos.json"
    private val gson = Gson()
    /**
     * Bound to the main looper, so callbacks posted through it run on the UI thread whatever
     * thread fetched the data.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Month abbreviations as the scraped page writes dates, such as "2 Out" or "13 Nov".
     */
    private val MONTHS = listOf("Jan", "Fev", "Mar", "Abr", "Mai", "Jun", "Jul", "Ago", "Set", "Out", "Nov", "Dez")

    /**
     * These timeouts apply to both network fetches, which bounds how long the background thread
     * waits on each one before giving up.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(6, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .build()

    /**
     * onResult may run twice: first on the calling thread with filtered stored data, then on the
     * main thread with fresh data. If the stored list filters to empty and both sources fail, it
     * is never called. With forceOnline set, only the fresh result is delivered.
     */
    fun loadOrRefresh(context: Context, forceOnline: Boolean = false, onResult: (List<SportsMatch>) -> Unit) {
        val appContext = context.applicationContext

        // 1. Mostrar instantaneamente o que temos em cache ou no pacote de instalação (offline-first) filtrado por horas ativas
        if (!forceOnline) {
            // The disk or asset read happens on the calling thread, before the background thread
            // starts.
            val cached = loadCachedMatches(appContext)
            val filtered = filterActiveMatches(cached)
            if (filtered.isNotEmpty()) {
                // Skipped when nothing survives filtering, so the caller keeps its current state
                // until fresh data arrives.
                onResult(filtered)
            }
        }

        // 2. Tentar raspar dados frescos do Ondebola.com em background thread
        Thread {
            // Any exception is swallowed, so a network failure never replaces what onResult
            // already received.
            try {
                // Tenta raspar Ondebola primeiro
                var freshMatches = fetchFromOndebola()

                // Se Ondebola falhar ou devolver zero, tenta o repositório raw no GitHub
                if (freshMatches.isEmpty()) {
                    // Only an empty scrape triggers the fallback. A partial scrape with at least
                    // one row is kept as it is.
                    freshMatches = fetchFromGithubFallback()
                }

                // Fresh data can still filter down to an empty list. That empty list is saved and
                // posted, and a later loadCachedMatches then reads the bundled asset again.
                if (freshMatches.isNotEmpty()) {
                    // Filtra automaticamente os que já terminaram
                    val cleanFresh = filterActiveMatches(freshMatches)
                    // Guarda em cache local
                    saveToCache(appContext, cleanFresh)
                    
                    // Posting is needed because onResult would otherwise run on this worker
                    // thread.
                    mainHandler.post {
                        onResult(cleanFresh)
                    }
                }
            } catch (exception: Exception) {
                // Ignora erro online e permanece utilizando a lista em cache local de forma offline-first
            }
        }.start()
    }

    /**
     * Filtra os jogos automaticamente removendo aqueles que já se concluíram:
     * - Remove jogos que começaram há mais de 135 minutos (2h15 de duração de um jogo completo).
     * - Remove jogos de dias anteriores (ontem ou dias passados).
     */
    fun filterActiveMatches(matches: List<SportsMatch>): List<SportsMatch> {
        // The clock is read once, so every match is compared against the same instant.
        val calendar = Calendar.getInstance()
        val currentHour = calendar.get(Calendar.HOUR_OF_DAY)
        val currentMinute = calendar.get(Calendar.MINUTE)
        val currentDay = calendar.get(Calendar.DAY_OF_MONTH)
        val nextMonth = MONTHS[(calendar.get(Calendar.MONTH) + 1) % MONTHS.size].lowercase(Locale.ROOT)

        return matches.filter { match ->
            val dataTrimmed = match.data.trim().lowercase(Locale.ROOT)
            
            // 1. Parse horário preciso do jogo
            val horaParts = match.hora.split(":")
            // A missing or non-numeric hour or minute becomes 0. For example, an empty hora gives
            // matchMinutes 0, or midnight.
            val hoursValue = horaParts.getOrNull(0)?.toIntOrNull() ?: 0
            val minsValue = horaParts.getOrNull(1)?.toIntOrNull() ?: 0
            val matchMinutes = hoursValue * 60 + minsValue
            val currentMinutes = currentHour * 60 + currentMinute

            // 2. Parse data do jogo
            val dayInfo = dataTrimmed.split(" ").firstOrNull()
            val parsedDayNumber = dayInfo?.toIntOrNull()

            // A match counts as today when the label says "hoje" or its day number equals today's
            // day of the month.
            val isTodayDate = dataTrimmed.contains("hoje") || parsedDayNumber == currentDay

            // Verifica se a data é de um dia anterior (ex: se o jogo é do dia 10 e estamos a 12, é passado).
            val isPastDay = if (isTodayDate) {
                false
            } else if (parsedDayNumber != null && parsedDayNumber < currentDay && !dataTrimmed.contains(nextMonth)) {
                // Se o dia numérico for menor que o dia de hoje (ex: jogo dia 5 e estamos dia 7), é um dia anterior,
                // a não ser que a data nomeie o mês seguinte (ex: "2 Jan" a 30 de dezembro)
                true
            } else {
                // Labels with no day number count as past only when they contain "ontem"; any
                // other word label is treated as upcoming.
                dataTrimmed.contains("ontem")
            }

            if (isPastDay) {
                // Se a data for de um dia anterior, descartamos imediatamente!
                false
            } else if (isTodayDate) {
                // Se for hoje, removemos se calculamos que ja pasaram mais de 135 minutos (2h15)
                // Ou seja, se matchMinutes + 135 for inferior à hora atual de relógio.
                val gameEnded = currentMinutes > (matchMinutes + 135)
                !gameEnded
            } else {
                // Se for uma data futura (ex: Amanhã, Sábado), mantemos
                true
            }
        }
    }

    /**
     * Any exception, including a missing asset or malformed JSON, yields an empty list instead of
     * propagating.
     */
    private fun loadCachedMatches(context: Context): List<SportsMatch> {
        return try {
            val file = File(context.cacheDir, CACHE_FILE_NAME)
            // Files of 50 bytes or fewer are treated as absent and never parsed.
            val cachedFeed = if (file.exists() && file.length() > 50) {
                val jsonString = file.readText()
                gson.fromJson(jsonString, SportsAgendaFeed::class.java)
            } else {
                null
            }
            // A cache that parses but holds no jogos falls through to the asset, the same as a
            // missing file.
            if (cachedFeed != null && cachedFeed.jogos.isNotEmpty()) {
                cachedFeed.jogos
            } else {
                // Lê do pacote de instalação assets se o cache interno estiver vazio
                val inputStream = context.assets.open("agenda_jogos.json")
                // use closes the asset stream even when parsing throws.
                inputStream.bufferedReader().use { reader ->
                    val feed = gson.fromJson(reader, SportsAgendaFeed::class.java)
                    feed?.jogos ?: emptyList()
                }
            }
        } catch (exception: Exception) {
            emptyList()
        }
    }

    private fun saveToCache(context: Context, matches: List<SportsMatch>) {
        try {
            // atualizadoEm is written as epoch milliseconds in text form. Nothing in this object
            // reads it back.
            val wrapped = SportsAgendaFeed(
                atualizadoEm = System.currentTimeMillis().toString(),
                jogos = matches
            )
            val file = File(context.cacheDir, CACHE_FILE_NAME)
            // writeText overwrites the whole file on each save. A failed write leaves whatever
            // state the file was in, and the next load copes with that.
            file.writeText(gson.toJson(wrapped))
        } catch (exception: Exception) {
            // falha de escrita silenciosa
        }
    }

    private fun fetchFromOndebola(): List<SportsMatch> {
        return try {
            // Sends a desktop browser User-Agent string with the request.
            val request = Request.Builder()
                .url("https://ondebola.com")
                .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36")
                .build()
            
            val response = httpClient.newCall(request).execute()
            // A non-2xx status gives an empty list, which in loadOrRefresh triggers the JSON
            // fallback.
            if (!response.isSuccessful) {
                response.close()
                return emptyList()
            }
            
            val html = response.body?.string() ?: ""
            parseOndebolaHtml(html)
        } catch (exception: Exception) {
            emptyList()
        }
    }

    private fun fetchFromGithubFallback(): List<SportsMatch> {
        return try {
            val request = Request.Builder()
                .url("$REMOTE_FALLBACK_URL?v=${System.currentTimeMillis()}")
                .build()
            
            val response = httpClient.newCall(request).execute()
            if (!response.isSuccessful) {
                response.close()
                return emptyList()
            }
            
            val jsonString = response.body?.string() ?: ""
            val feed = gson.fromJson(jsonString, SportsAgendaFeed::class.java)
            // A null result from Gson, as with an empty body, becomes an empty list rather than an
            // exception.
            feed?.jogos ?: emptyList()
        } catch (exception: Exception) {
            emptyList()
        }
    }

    /**
     * Each table row tagged with a numeric data-game-id becomes one match. The (?si) flags make
     * the patterns ignore case and let . span newlines, so multi-line rows match. Rows with fewer
     * than two team names are skipped.
     */
    private fun parseOndebolaHtml(html: String): List<SportsMatch> {
        val jogos = mutableListOf<SportsMatch>()
        
        // Regex para extrair linhas de jogo por ID (ex: data-game-id="369028")
        val trPattern = Pattern.compile("""(?si)<tr data-game-id=["']?(\d+)["']?[^>]*>(.*?)</tr>""")
        val teamPattern = Pattern.compile("""(?si)<span class=["']?team["']?[^>]*>(.*?)</span>""")
        val extraPattern = Pattern.compile("""(?si)<span class=["']?extra["']?[^>]*>(.*?)</span>""")
        val dateTdPattern = Pattern.compile("""(?si)<td class=["']?col-date["']?[^>]*>(.*?)</td>""")
        
        // Captura links de canais com atributo title (ex: title="DAZN 1")
        val teleTdLinkPattern = Pattern.compile("""(?si)<a[^>]*title=["']?([^"']+)["']?[^>]*>(.*?)</a>""")

        val matcher = trPattern.matcher(html)
        // Counts only accepted rows, so ids run 1, 2, 3… in page order and ignore the row's own
        // data-game-id capture.
        var count = 0
        
        while (matcher.find()) {
            val internalHtml = matcher.group(2) ?: continue
            
            // 1. Extrair Dia (col-date)
            val dateTdMatcher = dateTdPattern.matcher(internalHtml)
            // An absent date cell gives an empty string, so the time becomes "" and the date falls
            // back below.
            val rawDateHtml = if (dateTdMatcher.find()) dateTdMatcher.group(1) ?: "" else ""
            
            // Limpar da tag <span> e obter strings limpas (ex: "2 Out")
            val cleanDateText = stripHtml(rawDateHtml)
            
            // Extrair hora (ex: "18:00")
            val timeMatcher = Pattern.compile("""\b(\d{1,2}:\d{2})\b""").matcher(cleanDateText)
            // Takes the first H:MM or HH:MM token from the cleaned date text, such as "18:00" from
            // "2 Out 18:00".
            val horaRaw = if (timeMatcher.find()) timeMatcher.group(1) ?: "" else ""
            
            // Detetar se o jogo é hoje
            val isToday = rawDateHtml.contains("gametoday", true) || cleanDateText.contains("hoje", true)
            
            // Procurar por formato tipo "2 Out", "13 Nov"
            val monthDayMatcher = Pattern.compile("""\b(\d{1,2}\s+[a-zA-Záéíóúçãõ]+)\b""").matcher(cleanDateText)
            // Prefers a "<day> <word>" token such as "2 Out", which filterActiveMatches later
            // reads by its leading number.
            val extractedDate = if (monthDayMatcher.find()) {
                monthDayMatcher.group(1) ?: ""
            } else {
                // When the row is flagged as today but has no such token, the label is built from
                // today's day of the month, so filterActiveMatches classes it as today.
                if (isToday) {
                    val calendar = Calendar.getInstance()
                    val day = calendar.get(Calendar.DAY_OF_MONTH)
                    "$day ${MONTHS[calendar.get(Calendar.MONTH)]}"
                } else {
                    cleanDateText.split(" ").firstOrNull()?.trim() ?: "Hoje"
                }
            }

            // 2. Extrair Equipas
            val teamMatcher = teamPattern.matcher(internalHtml)
            val teamsList = mutableListOf<String>()
            while (teamMatcher.find()) {
                val teamRaw = teamMatcher.group(1) ?: continue
                // Markup is stripped before entities are decoded, so an encoded "&lt;" in a name
                // becomes text and is not removed as a tag.
                val teamName = decodeHtmlEntities(stripHtml(teamRaw)).trim()
                if (teamName.isNotBlank()) {
                    teamsList.add(teamName)
                }
            }
            
            // Only the first two team spans are used, as home then away; any extra spans are
            // ignored.
            if (teamsList.size < 2) continue
            val equipaHome = teamsList[0]
            val equipaAway = teamsList[1]

            // 3. Extrair Competição (ex: "Liga Portugal Betclic 2")
            val extraMatcher = extraPattern.matcher(internalHtml)
            // Rows with no competition span default to "Futebol", which formatLeagueName passes
            // through unchanged.
            val rawCompetition = if (extraMatcher.find()) {
                decodeHtmlEntities(stripHtml(extraMatcher.group(1) ?: "")).trim()
            } else {
                "Futebol"
            }
            val competicaoFormatada = formatLeagueName(rawCompetition)

            // 4. Extrair Canal do jogo (ex: "DAZN 1" ou "Sport TV 1" contidos em <a title="...">)
            val teleMatcher = teleTdLinkPattern.matcher(internalHtml)
            // Uses the text of the first link that has a title attribute, not the title value
            // itself. No link gives "", which formatChannelName turns into "A anunciar".
            val rawChannel = if (teleMatcher.find()) {
                decodeHtmlEntities(stripHtml(teleMatcher.group(2) ?: "")).trim()
            } else {
                ""
            }
            val canalFormatado = formatChannelName(rawChannel)

            // The counter moves only after the team check passes, so skipped rows leave no gaps in
            // the ids.
            count++
            // Destacar jogos: Portugal, Sport TV 1, DAZN 1, BTV
            val isDestaque = competicaoFormatada.contains("Portugal", true) ||
                    canalFormatado.contains("Sport TV 1", true) ||
                    canalFormatado.contains("DAZN 1", true) ||
                    canalFormatado.contains("BTV", true)

            // Highlighting is a case-insensitive substring test on the already normalised
            // competition and channel names.
            jogos.add(
                SportsMatch(
                    id = count.toString(),
                    data = extractedDate,
                    hora = horaRaw,
                    competicao = competicaoFormatada,
                    equipa_casa = equipaHome,
                    equipa_fora = equipaAway,
                    canal = canalFormatado,
                    destaque = isDestaque
                )
            )
        }

        return jogos
    }

    /**
     * The order matters. Numbered variants are rewritten first, and each generic pattern uses a
     * negative lookahead that skips names already followed by a digit or "+". For example,
     * "sport.tv2" becomes "Sport TV 2" and the generic rule leaves it alone, while a bare "sport
     * tv" becomes "Sport TV 1".
     */
    private fun formatChannelName(raw: String): String {
        val clean = raw.trim()
        val formatted = clean
            // Padrões de SPORT TV
            .replace(Regex("(?i)sport[.\\s]*tv\\s*1"), "Sport TV 1")
            .replace(Regex("(?i)sport[.\\s]*tv\\s*2"), "Sport TV 2")
            .replace(Regex("(?i)sport[.\\s]*tv\\s*3"), "Sport TV 3")
            .replace(Regex("(?i)sport[.\\s]*tv\\s*4"), "Sport TV 4")
            .replace(Regex("(?i)sport[.\\s]*tv\\s*5"), "Sport TV 5")
            .replace(Regex("(?i)sport[.\\s]*tv\\s*6"), "Sport TV 6")
            .replace(Regex("(?i)sport[.\\s]*tv\\s*\\+"), "Sport TV +")
            // Se for Sport TV genérico, sem número, atribuímos automaticamente a "Sport TV 1"
            .replace(Regex("(?i)sport[.\\s]*tv(?!\\s*\\d|\\s*\\+)"), "Sport TV 1")
            // Padrões de DAZN / Eleven Sports
            .replace(Regex("(?i)dazn\\s*1|eleven\\s*1"), "DAZN 1")
            .replace(Regex("(?i)dazn\\s*2|eleven\\s*2"), "DAZN 2")
            .replace(Regex("(?i)dazn\\s*3|eleven\\s*3"), "DAZN 3")
            .replace(Regex("(?i)dazn\\s*4|eleven\\s*4"), "DAZN 4")
            .replace(Regex("(?i)dazn\\s*5|eleven\\s*5"), "DAZN 5")
            .replace(Regex("(?i)dazn\\s*6|eleven\\s*6"), "DAZN 6")
            .replace(Regex("(?i)\\bdazn(?!\\s*\\d)|\\beleven(?!\\s*\\d)"), "DAZN 1") // Genérico
            // Canal 11, BTV, Porto Canal, Sporting TV, etc.
            .replace(Regex("(?i)canal\\s*11"), "Canal 11")
            .replace(Regex("(?i)benfica[.\\s]*tv(?!\\s*\\d)|btv(?!\\s*\\d)"), "BTV 1")
            .replace(Regex("(?i)porto[.\\s]*canal"), "Porto Canal")
            .replace(Regex("(?i)sporting[.\\s]*tv"), "Sporting TV")
            // RTP e Outros em TDT
            .replace(Regex("(?i)rtp\\s*1"), "RTP 1")
            .replace(Regex("(?i)rtp\\s*2"), "RTP 2")
            .replace(Regex("(?i)\\bsic\\b"), "SIC")
            .replace(Regex("(?i)\\btvi\\b"), "TVI")

        // Blank input, or text containing "betano" or "livestream", becomes the "A anunciar"
        // placeholder.
        return if (formatted.isBlank() || formatted.contains("betano", true) || formatted.contains("livestream", true)) {
            "A anunciar"
        } else {
            formatted
        }
    }

    /**
     * The branches are checked top to bottom and the first hit wins. A name containing both
     * "champions" and "europa" gets the Champions label, and a name with no keyword is returned
     * trimmed but otherwise unchanged.
     */
    private fun formatLeagueName(raw: String): String {
        val trimmed = raw.trim()
        return when {
            trimmed.lowercase().contains("liga portugal") -> "🇵🇹 Liga Portugal"
            trimmed.lowercase().contains("taça de portugal") || trimmed.lowercase().contains("taca de portugal") -> "🇵🇹 Taça de Portugal"
            trimmed.lowercase().contains("champions") -> "⭐ Champions League"
            trimmed.lowercase().contains("europa") -> "🏆 Liga Europa"
            trimmed.lowercase().contains("confer") -> "🏆 Liga Conferência"
            trimmed.lowercase().contains("premier") || trimmed.lowercase().contains("inglaterra") -> "\uD83C\uDFF4\uDB40\uDC67\uDB40\uDC62\uDB40\uDC65\uDB40\uDC6E\uDB40\uDC67\uDB40\uDC7F Premier League"
            trimmed.lowercase().contains("la liga") || trimmed.lowercase().contains("espanha") -> "🇪🇸 La Liga"
            trimmed.lowercase().contains("serie a") || trimmed.lowercase().contains("itália") -> "🇮🇹 Serie A"
            trimmed.lowercase().contains("bundesliga") || trimmed.lowercase().contains("alemanha") -> "🇩🇪 Bundesliga"
            trimmed.lowercase().contains("nations") || trimmed.lowercase().contains("nações") -> "🇪🇺 Liga das Nações"
            trimmed.lowercase().contains("futsal") -> "⚽ Futsal"
            else -> trimmed
        }
    }

    private fun stripHtml(html: String): String {
        // Tags become spaces rather than nothing, so "<span>2</span><span>Out</span>" gives "2
        // Out" and not "2Out".
        return html.replace(Regex("<[^>]+>"), " ")
            .replace(Regex("\\s+"), " ")
            .trim()
    }

    /**
     * Decimal references are converted first and the named entities afterwards, in the map's
     * insertion order.
     */
    private fun decodeHtmlEntities(text: String): String {
        // Processamento de entidades decimais gerais (&#ID;)
        val pattern = Pattern.compile("""&#(\d+);""")
        val matcher = pattern.matcher(text)
        val sb = StringBuffer()
        while (matcher.find()) {
            val numStr = matcher.group(1)
            if (numStr != null) {
                val charCode = numStr.toIntOrNull() ?: continue
                // quoteReplacement stops a decoded "$" or "\" from being read as a group reference
                // by appendReplacement. toChar maps the number to a single UTF-16 unit, so
                // "&#231;" gives "ç".
                matcher.appendReplacement(sb, Matcher.quoteReplacement(charCode.toChar().toString()))
            }
        }
        // appendTail copies the text after the last match; without it, everything after the final
        // entity would be lost.
        matcher.appendTail(sb)

        var result = sb.toString()
        val entityNames = mapOf(
            "&amp;" to "&",
            "&quot;" to "\"",
            "&lt;" to "<",
            "&gt;" to ">",
            "&nbsp;" to " ",
            "&#233;" to "é",
            "&#225;" to "á",
            "&#227;" to "ã",
            "&#243;" to "ó",
            "&#237;" to "í",
            "&#250;" to "ú",
            "&#234;" to "ê",
            "&#226;" to "â",
            "&#231;" to "ç"
        )
        
        // "&amp;" is replaced first, so "&amp;lt;" turns into "&lt;" and then into "<" within the
        // same loop.
        for ((entity, symbol) in entityNames) {
            result = result.replace(entity, symbol)
        }
        
        return result
    }
}
