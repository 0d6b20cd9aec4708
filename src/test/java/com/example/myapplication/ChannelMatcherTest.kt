/*
 * Unit tests for ChannelMatcher.encontrarCanalAlvo, which picks one live stream for a channel name
 * taken from the sports agenda. Each stream carries a category id, and the category list holds
 * Portuguese, Spanish and film categories plus one with no id. The cases cover targets that list
 * several channels separated by "/" or ",", preference among quality marks, siblings with another
 * number or suffix, aliases, score ties, and inputs that should give no stream at all.
 */
package com.example.myapplication

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ChannelMatcherTest {
    private val categories = listOf(
        LiveCategory("1", "PT | Desporto"), LiveCategory("2", "Portugal FHD"), LiveCategory("3", "Portugal HD"),
        LiveCategory("4", "ES| Deportes"), LiveCategory("5", "Filmes"), LiveCategory(null, "Sem id")
    )

    /**
     * Returns only the chosen stream's name, or null when nothing qualifies.
     */
    private fun pick(target: String, vararg streams: LiveStream) =
        ChannelMatcher.encontrarCanalAlvo(streams.toList(), target, categories)?.name

    @Test
    fun findsTheBestStreamForAChannelWithAlternatives() {
        val streams = arrayOf(LiveStream("PT: DAZN 1", "1"), LiveStream("PT: Sport TV 1 FHD", "1"), LiveStream("DAZN 1 HD", "1"))
        // The second alternative's FHD stream beats the first one's unmarked stream, so quality
        // outweighs the order of the alternatives, while a plain HD stream loses to an unmarked
        // one.
        assertEquals("PT: Sport TV 1 FHD", pick("DAZN 1 / Sport TV 1", *streams))
        assertEquals("PT: DAZN 1", pick("DAZN 1, BTV", *streams))
    }

    @Test
    fun plainHdOnlyWhenNothingElseAndForeignStreamsNever() {
        assertEquals("Sport TV 2", pick("Sport TV 2", LiveStream("Sport TV 2 HD", "1"), LiveStream("Sport TV 2", "1")))
        assertEquals("Sport TV 2", pick("Sport TV 2", LiveStream("Sport TV 2", "3"), LiveStream("Sport TV 2", "1")))
        // A 720p stream is still taken when it is the only candidate.
        assertEquals("Sport TV 2 720p", pick("Sport TV 2", LiveStream("Sport TV 2 720p", "1")))
        // A Spanish prefix, a Spanish or film category and a null name each exclude their stream,
        // so nothing is left and the result is null.
        assertNull(pick("Sport TV 2", LiveStream("ES: Sport TV 2 1080", "1"), LiveStream("Sport TV 2 FHD", "4"),
            LiveStream("Sport TV 2", "5"), LiveStream(null, "1")))
        // A category id missing from the list does not exclude the stream.
        assertEquals("Sport TV 2", pick("Sport TV 2", LiveStream("Sport TV 2", "9")))
    }

    @Test
    fun variantsKeepSiblingChannelsApart() {
        // An alias can map the name asked for to another channel, but the number must still agree,
        // so the sibling with 1 is rejected.
        assertEquals("DAZN 2", pick("Eleven 2", LiveStream("DAZN 1", "1"), LiveStream("DAZN 2", "1")))
        assertEquals("Benfica TV", pick("BTV", LiveStream("Benfica TV", "1")))
        assertEquals("PT: Sporting TV", pick("Sporting TV", LiveStream("PT: SPORT TV 1 FHD", "1"), LiveStream("PT: Sporting TV", "1")))
        assertEquals("Sport TV 1", pick("Sport TV 1", LiveStream("Sport TV 5", "1"), LiveStream("Sport TV 1", "1")))
        // A bare name prefers the stream numbered 1 over the "+" variant, while "Sport TV+"
        // written without a space still finds "Sport TV +".
        assertEquals("Sport TV 1", pick("Sport TV", LiveStream("Sport TV +", "1"), LiveStream("Sport TV 1", "1")))
        assertEquals("Sport TV +", pick("Sport TV+", LiveStream("Sport TV +", "1")))
        assertEquals("SIC", pick("SIC", LiveStream("SIC Notícias", "1"), LiveStream("SIC Mulher", "1"), LiveStream("SIC", "1")))
        assertEquals("TVI", pick("TVI", LiveStream("TVI Ficção", "1"), LiveStream("TVI", "1")))
        assertEquals("RTP 1", pick("RTP 1", LiveStream("RTP 1 Madeira", "1"), LiveStream("RTP 1", "1")))
        // A different number is never accepted, even when it is the only stream.
        assertNull(pick("DAZN 1", LiveStream("DAZN 3", "1")))
    }

    @Test
    fun highestScoreWinsTiesGoToTheFirstAndUnannouncedGivesNull() {
        // The higher score wins even when that stream comes second, a prefixed name beats one with
        // extra words, and on equal scores the first stream listed wins.
        assertEquals("DAZN 1 FHD", pick("DAZN 1", LiveStream("DAZN 1 1080", "1"), LiveStream("DAZN 1 FHD", "2")))
        assertEquals("PT DAZN 1", pick("DAZN 1", LiveStream("DAZN 1 backup", "1"), LiveStream("PT DAZN 1", "1")))
        assertEquals("DAZN 1 A", pick("DAZN 1", LiveStream("DAZN 1 A", "1"), LiveStream("DAZN 1 B", "1")))
        // An unannounced channel, a blank target and an empty stream list each give null.
        assertNull(pick("A anunciar", LiveStream("DAZN 1", "1")))
        assertNull(pick(" ", LiveStream("DAZN 1", "1")))
        assertNull(ChannelMatcher.encontrarCanalAlvo(emptyList(), "DAZN 1"))
    }
}
