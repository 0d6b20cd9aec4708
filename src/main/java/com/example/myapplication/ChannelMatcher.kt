/*
 * Picks the single live stream that best matches a requested channel name, which may list several
 * alternatives. The name is split into sub-channels, and each sub-channel is expanded into
 * spelling variants. Every stream is filtered by foreign-name, category and HD rules, then matched
 * token by token against those variants, and the survivors are scored. encontrarCanalAlvo runs
 * three passes of decreasing strictness: 1080 only, then any resolution without plain HD, then
 * plain HD allowed. The object keeps no state, and category names come from a categoryId-to-name
 * map built on each call.
 */
package com.example.myapplication

/**
 * ChannelMatcher: Lógica centralizada para encontrar o melhor canal alvo (ex: DAZN 1/1080)
 * baseando-se em prioridades e categorias, sem dependências do Android Player/UI.
 */
object ChannelMatcher {

    /**
     * Tenta encontrar o stream alvo correspondente ao nome do canal alvo (targetChannel).
     * Prioriza resoluções 1080p quando [prefer1080] for verdadeiro.
     * A construção do mapa de categorias está protegida por try-catch.
     */
    fun encontrarCanalAlvo(
        streams: List<LiveStream>,
        targetChannelName: String,
        categorias: List<LiveCategory>? = null,
        prefer1080: Boolean = true
    ): LiveStream? {
        // An empty stream list or a blank name returns null before any category work is done.
        if (streams.isEmpty() || targetChannelName.isBlank()) return null

        val catMap = try {
            // Categories with a null id are keyed under the empty string, and when several share
            // an id, associateBy keeps the last one. Any failure leaves the map empty, so every
            // stream is then treated as having no category.
            categorias?.associateBy({ it.categoryId ?: "" }, { it.categoryName ?: "" }) ?: emptyMap()
        } catch (e: Throwable) {
            emptyMap()
        }

        // A name containing "anunciar" (in any case) yields no sub-channels, so the whole lookup
        // returns null.
        val subCanais = extrairSubCanais(targetChannelName)
        if (subCanais.isEmpty()) return null

        // 1ª Prioridade: 1080p exato
        if (prefer1080) {
            // Resolution outranks sub-channel order: for "DAZN 1 / Sport TV 1", a 1080 Sport TV 1
            // stream wins over a non-1080 DAZN 1 stream, because this pass ends before any
            // non-1080 candidate is looked at.
            for (subCanal in subCanais) {
                val match1080 = encontrarCandidato(streams, subCanal, catMap, apenas1080 = true)
                if (match1080 != null) return match1080
            }
        }

        // 2ª Prioridade: Qualquer resolução, rejeitando HD cru
        for (subCanal in subCanais) {
            // This pass still rejects plain HD, because rejeitarHd keeps its default of true.
            val matchNormal = encontrarCandidato(streams, subCanal, catMap, apenas1080 = false)
            if (matchNormal != null) return matchNormal
        }

        // Fallback absoluto (Mesmo HD cru aceite se nada mais existir)
        for (subCanal in subCanais) {
            // This pass disables HD rejection both in the category check and in the stream-name
            // check.
            val matchFallback = encontrarCandidato(streams, subCanal, catMap, apenas1080 = false, rejeitarHd = false)
            if (matchFallback != null) return matchFallback
        }

        return null
    }

    /**
     * Divide o targetChannel caso contenha separadores típicos (/, , e |)
     */
    fun extrairSubCanais(nome: String): List<String> {
        val trimmed = nome.trim()
        if (trimmed.isBlank() || trimmed.contains("anunciar", ignoreCase = true)) return emptyList()
        
        // Only '/', ',' and '|' split the name, and blank pieces are dropped. For example, "DAZN 1
        // / DAZN 2, BTV" becomes ["DAZN 1", "DAZN 2", "BTV"].
        return if (trimmed.contains("/") || trimmed.contains(",") || trimmed.contains("|")) {
            trimmed.split('/', ',', '|')
                .map { it.trim() }
                .filter { it.isNotBlank() }
        } else {
            listOf(trimmed)
        }
    }

    /**
     * Expande variações seguras de um nome de canal para compensar diferenças (ex: DAZN 1 vs DAZN1)
     */
    fun expandirVariantesCanal(subCanal: String): List<String> {
        val variantes = mutableListOf<String>()
        val cleanSub = subCanal.trim()
        if (cleanSub.isBlank()) return emptyList()
        
        // The trimmed input is always the first variant, and distinct keeps it at index 0.
        variantes.add(cleanSub)

        val lower = cleanSub.lowercase()
        
        // BLOCO BENFICA (BTV)
        if (lower.contains("btv") || lower.contains("benfica")) {
            variantes.add("Benfica TV 1")
            variantes.add("Benfica TV")
            variantes.add("BTV 1")
            variantes.add("BTV")
            variantes.add("Benfica.Tv")
        }

        // BLOCO DAZN / ELEVEN
        if (lower.contains("dazn") || lower.contains("eleven")) {
            // The number is the first run of digits anywhere in the name, with "1" as the default.
            // For example, "DAZN 2 HD" gives "DAZN 2", "DAZN2", "Eleven Sports 2" and so on.
            val num = Regex("\\d+").find(lower)?.value ?: "1"
            variantes.add("DAZN $num")
            variantes.add("DAZN$num")
            variantes.add("Eleven Sports $num")
            variantes.add("Eleven $num")
            variantes.add("ElevenSports $num")
        }

        // BLOCO SPORT TV PROTEGIDO
        if (lower.contains("sport") && lower.contains("tv") && !lower.contains("sporting")) {
            val number = Regex("\\d+").find(lower)?.value
            // Without digits, "+" or "mais" selects the plus variants. Otherwise the plain block
            // adds "Sport TV 1" variants as well, so a bare "Sport TV" request can match Sport TV
            // 1 streams.
            if (number != null) {
                // Canais com número: 4, 5, 6...
                variantes.add("Sport TV $number")
                variantes.add("SportTV $number")
                variantes.add("Sport.TV $number")
                variantes.add("SportTV$number")
                variantes.add("SPT $number")
                variantes.add("SPT$number")
            } else if (lower.contains("+") || lower.contains("mais")) {
                // Canais plus
                variantes.add("Sport TV +")
                variantes.add("SportTV +")
                variantes.add("Sport TV Mais")
                variantes.add("SportTV Mais")
                variantes.add("SPT +")
            } else {
                // Sport TV pura/Sport TV 1
                variantes.add("Sport TV 1")
                variantes.add("SportTV 1")
                variantes.add("Sport.TV 1")
                variantes.add("SPT 1")
                variantes.add("Sport TV")
                variantes.add("SportTV")
            }
        }

        // BLOCO CANAL 11
        if (lower.contains("canal 11") || lower.contains("canal11") || lower.contains("c11")) {
            variantes.add("Canal 11")
            variantes.add("Canal11")
            variantes.add("C11")
        }

        // BLOCO PORTO CANAL
        if (lower.contains("porto")) {
            variantes.add("Porto Canal")
            variantes.add("PortoCanal")
            variantes.add("FCP Canal")
        }

        // BLOCO SPORTING TV
        if (lower.contains("sporting")) {
            variantes.add("Sporting TV")
            variantes.add("SportingTV")
            variantes.add("SCP TV")
        }

        // BLOCO RTP
        if (lower.contains("rtp")) {
            val rtpNum = Regex("\\d+").find(lower)?.value ?: "1"
            variantes.add("RTP $rtpNum")
            variantes.add("RTP$rtpNum")
        }

        // BLOCO SIC / TVI
        if (lower == "sic" || lower.startsWith("sic ")) {
            // A bare "sic" or a name starting with "sic " (such as "SIC Notícias") adds the bare
            // "SIC" variant. streamCorresponde then filters sibling channels out for that bare
            // variant only.
            variantes.add("SIC")
        }
        if (lower == "tvi" || lower.startsWith("tvi ")) {
            variantes.add("TVI")
        }

        // BLOCO EUROSPORT
        if (lower.contains("eurosport") || (lower.contains("euro") && lower.contains("sport"))) {
            val num = Regex("\\d+").find(lower)?.value ?: "1"
            variantes.add("Eurosport $num")
            variantes.add("Euro Sport $num")
            variantes.add("Eurosport$num")
        }

        // distinct drops repeats, such as "DAZN 1" produced twice for the input "DAZN 1", and
        // keeps the first-seen order.
        return variantes.distinct()
    }

    /**
     * Encontra um candidato perfeito validando estrangeiros, categorias inválidas e HD/1080.
     */
    private fun encontrarCandidato(
        streams: List<LiveStream>,
        subCanal: String,
        catMap: Map<String, String>,
        apenas1080: Boolean,
        rejeitarHd: Boolean = true
    ): LiveStream? {
        // Variants are rebuilt on every call, and this method runs up to three times per
        // sub-channel.
        val variantes = expandirVariantesCanal(subCanal)
        if (variantes.isEmpty()) return null

        val candidatos = mutableListOf<Pair<LiveStream, Int>>()

        for (stream in streams) {
            val sName = stream.name
            if (sName.isNullOrBlank()) continue
            // catName is null when the stream has no categoryId or the id is absent from catMap.
            // Downstream checks treat that as an acceptable, unknown category.
            val catName = stream.categoryId?.let { catMap[it] }

            // 1. Bloqueio Rígido: Estrangeiros
            if (isStreamEstrangeiro(sName)) continue

            // 2. Validação Rígida de Categoria
            if (!isPastaValidaPortugal(catName, rejeitarHd)) continue

            // 3. Rejeição de HD cru se solicitado
            if (rejeitarHd && isStreamHdRejeitado(sName, catName)) continue

            // 4. Verificação de Resolução 1080
            val is1080 = is1080Stream(stream, catMap)
            // In the 1080 pass, streams without a Full HD indicator in their name or category are
            // skipped.
            if (apenas1080 && !is1080) continue

            // 5. Match por variações seguras
            val matchesVariant = variantes.any { variante -> streamCorresponde(sName, variante) }
            if (matchesVariant) {
                // Calcular score para desempate final
                val score = pontuarCandidato(sName, catName, is1080)
                // maxByOrNull returns the first maximal element, so ties go to the stream that
                // appears earliest in the input list.
                candidatos.add(Pair(stream, score))
            }
        }

        // Escolher o candidato de maior score (o primeiro em caso de empate)
        return candidatos.maxByOrNull { it.second }?.first
    }

    /**
     * Verifica se a categoria pertence a Portugal ou Desporto PT, e se não é estrangeira.
     */
    fun isPastaValidaPortugal(categoryName: String?, rejeitarHd: Boolean = true): Boolean {
        // A missing or blank category is accepted, which is how uncategorised streams get through.
        if (categoryName.isNullOrBlank()) return true // Se não houver categoria, aceita
        val cat = categoryName.trim().lowercase()

        // 1. Rejeição de prefixos estrangeiros
        if (isPastaEstrangeira(cat)) return false

        // 2. Verificação opcional de categorias marcadas apenas como HD cru (mas não FHD ou 1080)
        if (rejeitarHd) {
            // Full HD markers exempt a category from the HD test. With rejeitarHd, "portugal hd"
            // is rejected because it has the whole token "hd", while "portugal hd 1080" is kept.
            val hasExceptionKeyword = cat.contains("fhd") || cat.contains("full hd") || cat.contains("full-hd") || cat.contains("fullhd") || cat.contains("1080")
            if (!hasExceptionKeyword) {
                if (contemPalavraHd(cat)) {
                    return false
                }
            }
        }

        // 3. Permissões de Portugal / Desporto PT
        val hasPortugal = cat.contains("portugal") || cat.contains("nacionais")
        // "sport" already covers "sports" and "desporto" as substrings. A category with none of
        // these indicators, such as "filmes", returns false.
        val hasDesporto = cat.contains("desporto") || cat.contains("sports") || cat.contains("sport")
        val hasPtPrefix = cat.startsWith("pt") || cat.contains("pt |") || cat.contains("pt:") || 
                          cat.contains("pt -") || cat.contains("[pt]")
        
        // Em casos limítrofes, a pasta precisa comportar indícios PT/Desporto, a não ser que seja Premium/DAZN, etc
        val hasPremiumOrSports = cat.contains("premium") || cat.contains("generalistas") || 
                                 cat.contains("dazn") || cat.contains("eleven") ||
                                 cat.contains("benfica") || cat.contains("btv")

        // One indicator of any kind is enough to accept the category.
        return hasPortugal || hasDesporto || hasPtPrefix || hasPremiumOrSports
    }

    /**
     * Filtros de exclusiva rejeição de categorias em inglês, espanhol, francês, brasileiro, etc
     */
    fun isPastaEstrangeira(catLower: String): Boolean {
        // Input must already be lowercase, because every marker and keyword is lowercase.
        val prefixosProibidos = listOf(
            "es|", "es:", "es -", "[es]", "esp|", "esp:", "esp -",
            "br|", "br:", "br -", "[br]", "bra|", "bra:", "bra -",
            "fr|", "fr:", "fr -", "[fr]", "fra|", "fra:",
            "uk|", "uk:", "uk -", "[uk]",
            "us|", "us:", "us -", "[us]", "usa|", "usa:", "usa -",
            "de|", "de:", "de -", "[de]", "ger|", "ger:",
            "it|", "it:", "it -", "[it]", "ita|", "ita:",
            "nl|", "nl:", "[nl]",
            "pl|", "pl:", "[pl]",
            "tr|", "tr:", "[tr]",
            "ar|", "ar:", "[ar]",
            "ro|", "ro:", "[ro]",
            "al|", "al:", "[al]"
        )
        
        for (p in prefixosProibidos) {
            // A marker counts at the start of the category, right after a "|" or right after a
            // space. For example, "desporto | es: liga" matches through " es:".
            if (catLower.startsWith(p) || catLower.contains("|$p") || catLower.contains(" $p")) {
                return true
            }
        }

        val keywordsProibidas = listOf(
            "españa", "espanha", "spain",
            "brasil", "brazil",
            "france", "frança",
            "united kingdom", "england",
            "united states",
            "deutschland", "germany", "alemanha",
            "italia", "itália", "italy",
            "netherlands", "holanda",
            "poland", "polonia", "polónia",
            "turkey", "turquia",
            "arabic", "arabia",
            "romania", "albania"
        )
        
        for (kw in keywordsProibidas) {
            // Keywords are plain substrings anywhere in the category.
            if (catLower.contains(kw)) return true
        }

        return false
    }

    /**
     * Verifica se o nome do canal possui siglas de outros países indesejados
     */
    fun isStreamEstrangeiro(streamName: String): Boolean {
        val sLower = streamName.trim().lowercase()
        val prefixosProibidos = listOf(
            "es:", "es|", "es -", "esp:", "esp|", "[es]",
            "br:", "br|", "br -", "bra:", "bra|", "[br]",
            "fr:", "fr|", "fr -", "fra:", "fra|", "[fr]",
            "uk:", "uk|", "uk -", "[uk]",
            "us:", "us|", "us -", "usa:", "usa|", "[us]",
            "de:", "de|", "de -", "ger:", "[de]",
            "it:", "it|", "it -", "ita:", "[it]",
            "nl:", "pl:", "tr:", "ar:"
        )
        // Only a marker at the very start of the trimmed name counts, so "Sport TV 1 [ES]" is not
        // rejected here.
        return prefixosProibidos.any { sLower.startsWith(it) }
    }

    /**
     * Rejeita streams cujo nome ou categoria indicam HD/720 sem indicadores de 1080p ou FullHD
     */
    fun isStreamHdRejeitado(streamName: String, categoryName: String?): Boolean {
        val nameLower = streamName.lowercase()
        val catLower = (categoryName ?: "").lowercase()

        // Aceito se tiver indicadores de Full HD / 1080
        val isFhdOrHigh = nameLower.contains("fhd") || nameLower.contains("full hd") || 
                          nameLower.contains("full-hd") || nameLower.contains("fullhd") || nameLower.contains("1080") ||
                          catLower.contains("fhd") || catLower.contains("full hd") || 
                          catLower.contains("full-hd") || catLower.contains("fullhd") || catLower.contains("1080")
        // A Full HD marker in either the name or the category exempts both. For example, "Sport TV
        // 1 HD" in category "Portugal FHD" is not rejected.
        if (isFhdOrHigh) return false

        // Se tiver menção a HD puro ou 720p sem FHD, rejeitamos esse candidato nas prioridades altas
        val nameHasHdComum = contemPalavraHd(nameLower)
        val catHasHdComum = contemPalavraHd(catLower)

        // Plain HD in either the name or the category is enough to reject the stream.
        return nameHasHdComum || catHasHdComum
    }

    /**
     * Verifica de forma segura por token/palavra se contém HD / 720 comum
     */
    fun contemPalavraHd(text: String): Boolean {
        if (text.isBlank()) return false
        // Any non-ASCII-alphanumeric character splits tokens, so "hd" must stand alone: "fhd" and
        // "uhd" do not match, but "hd+" does. Callers pass lowercase text, since the comparisons
        // are lowercase.
        val tokens = Regex("[^a-zA-Z0-9]+").split(text).filter { it.isNotBlank() }
        return tokens.any { it == "hd" || it == "720" || it == "720p" }
    }

    /**
     * Detecção unificada de indicadores de resolução Full HD / 1080
     */
    fun is1080Stream(stream: LiveStream, catMap: Map<String, String>): Boolean {
        // The category lookup is repeated here, and a missing name or category becomes an empty
        // string.
        val nameLower = stream.name?.lowercase() ?: ""
        val catName = stream.categoryId?.let { catMap[it] } ?: ""
        val catLower = catName.lowercase()

        // These are plain substring tests on the name or the category, with no token boundaries.
        return nameLower.contains("1080") || nameLower.contains("fhd") || nameLower.contains("full hd") || 
               nameLower.contains("full-hd") || nameLower.contains("fullhd") ||
               catLower.contains("1080") || catLower.contains("fhd") || catLower.contains("full hd") || 
               catLower.contains("full-hd") || catLower.contains("fullhd")
    }

    /**
     * Valida se o nome do stream corresponde totalmente ao stream filtrado e aos seus dígitos de forma rigorosa
     */
    fun streamCorresponde(streamName: String, variante: String): Boolean {
        val sLower = streamName.lowercase()
        // Punctuation in the variant becomes spaces. So "Sport.TV 1" reads as "sport tv 1",
        // "Benfica.Tv" as "benfica tv", and "SPT +" as just "spt".
        val varLower = variante.replace(Regex("[^a-zA-Z0-9 ]"), " ").trim().lowercase()
        
        val varTokens = varLower.split(Regex("\\s+")).filter { it.isNotBlank() }
        if (varTokens.isEmpty()) return false

        // Separam os dígitos do texto da variante
        val varDigits = varTokens.filter { it.all { c -> c.isDigit() } }
        // A mixed token such as "dazn1" counts as a word, not a digit.
        val varWords = varTokens.filter { !it.all { c -> c.isDigit() } }

        // 1. Verificação de dígitos: Todos os números do alvo têm de estar no stream, 
        // assegurando que "sport tv 1" não dá match em "Sport TV 5"
        val sTokens = sLower.split(Regex("[^a-zA-Z0-9]+")).filter { it.isNotBlank() }
        val sDigits = sTokens.filter { it.all { c -> c.isDigit() } }

        for (d in varDigits) {
            if (!sDigits.contains(d)) return false
        }

        // 2. Verificação de palavras principais: Todas as palavras da variante têm de estar presentes como substring no stream
        for (w in varWords) {
            // Words are checked as substrings of the whole name, so "tv" is found inside
            // "sporttv", and "dazn1" matches "dazn1 fhd" but not "dazn 1".
            if (!sLower.contains(w)) return false
        }

        // 3. Exclusões ultra-estritas para SIC (impedir "SIC Notícias" ou "Mulher")
        if (varWords.size == 1 && varWords[0] == "sic") {
            val excluidos = listOf("noticias", "notícias", "mulher", "radical", "caras", "novelas", "esperanca", "esperança", "internacional", "k")
            if (excluidos.any { sLower.contains(it) }) return false
        }

        // 4. Exclusões ultra-estritas para TVI
        if (varWords.size == 1 && varWords[0] == "tvi") {
            val excluidos = listOf("ficcao", "ficção", "reality", "internacional", "afrika", "áfrica")
            if (excluidos.any { sLower.contains(it) }) return false
        }

        // 5. Exclusões ultra-estritas para RTP 1
        if (varWords.contains("rtp") && varDigits.contains("1")) {
            val excluidos = listOf("memoria", "memória", "madeira", "acores", "açores", "africa", "áfrica")
            if (excluidos.any { sLower.contains(it) }) return false
        }

        // 6. Bloqueio para que resultados puros de "Sport TV" não sejam "Sport TV +" se não foram pedidos
        if (varWords.contains("sport") && varWords.contains("tv")) {
            // The raw variante is checked for "+", because varLower has already had it replaced by
            // a space.
            val pedidoPlus = variante.contains("+") || varLower.contains("mais")
            if (!pedidoPlus) {
                if (sLower.contains("sport tv +") || sLower.contains("sporttv +") || sLower.contains("sport tv mais") || sLower.contains("sporttv mais")) {
                    return false
                }
            }
        }

        return true
    }

    /**
     * The 1080 bonus of 1000 outweighs the largest category bonus (300) plus all name bonuses
     * (240). For example, "PT: Sport TV 1 FHD" in "Portugal FHD" scores 1000+300+60+100 minus
     * 18/5=3, which gives 1457.
     */
    private fun pontuarCandidato(streamName: String, categoryName: String?, is1080: Boolean): Int {
        var score = 0
        val nameLower = streamName.lowercase()
        val catLower = (categoryName ?: "").lowercase()

        // 1. Pontuação de Resolução (Peso Absoluto)
        if (is1080) score += 1000

        // 2. Pontuação da Categoria
        if (catLower.contains("portugal") && (catLower.contains("fhd") || catLower.contains("1080"))) score += 300
        else if (catLower.contains("desporto") && (catLower.contains("fhd") || catLower.contains("1080"))) score += 250
        else if (catLower.contains("portugal")) score += 200
        else if (catLower.contains("desporto")) score += 180

        // 3. Pontuação pelo nome do stream contendo indicadores de PT ou Qualidade
        if (nameLower.contains("1080")) score += 80
        // Name bonuses stack, so a name containing both "1080" and "fhd" gains 140.
        if (nameLower.contains("fhd")) score += 60
        // This bonus is added once even if several PT markers are present.
        if (nameLower.startsWith("pt") || nameLower.contains("pt:") || nameLower.contains("pt|") || nameLower.contains("[pt]")) score += 100

        // 4. Penalização por palavras de escape / cópias de segurança
        if (nameLower.contains("backup") || nameLower.contains("back up") || nameLower.contains("alt") || nameLower.contains("teste")) {
            // "alt" is matched as a substring anywhere in the name.
            score -= 100
        }

        // Desempate adicional por comprimento mais curto (mais genérico é melhor)
        score -= (nameLower.length / 5)

        return score
    }
}
