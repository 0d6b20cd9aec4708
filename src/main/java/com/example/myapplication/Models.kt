/*
 * Data holders for the newspaper feed, the sports agenda and live streams and categories, filled
 * from JSON. Field names such as equipa_casa and atualizadoEm are the JSON keys themselves. In
 * LiveStream and LiveCategory a missing key stays null rather than empty, and ChannelMatcher has
 * to cope with null names and ids.
 */
package com.example.myapplication

// Every parameter has a default, so Gson builds these through the no-arg constructor.

data class Newspaper(
    val id: String = "",
    val nome: String = "",
    val categoria: String = "",
    val data: String = "",
    val pais: String = "",
    val paginas: Int = 0,
    val capaUrl: String = "",
    val pdfUrl: String = "",
    val linkNoticia: String = "",
    val description: String = "",
    val isRss: Boolean = false,
    val sourceName: String = ""
)

data class NewspaperFeed(val jornais: List<Newspaper> = emptyList())

data class SportsMatch(
    val id: String = "",
    val data: String = "",
    val hora: String = "",
    val competicao: String = "",
    val equipa_casa: String = "",
    val equipa_fora: String = "",
    val canal: String = "",
    val destaque: Boolean = false
)

data class SportsAgendaFeed(val atualizadoEm: String = "", val jogos: List<SportsMatch> = emptyList())

data class LiveStream(val name: String? = null, val categoryId: String? = null)

data class LiveCategory(val categoryId: String? = null, val categoryName: String? = null)
