/*
 * Exercises two methods of SportsAgendaManager. loadOrRefresh reports a stored or bundled list
 * first and a fresh scrape of the served agenda page later. filterActiveMatches removes matches
 * that are over. Table rows are built in the agenda page's markup with dates relative to the
 * moment the test class is built, so today's matches and the 135-minute window fall at known
 * offsets. load collects every list the callback delivers until the expected count arrives.
 */
package com.example.myapplication

import android.os.Looper
import java.io.File
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SportsAgendaTest {
    private val app = RuntimeEnvironment.getApplication()
    private val now = Calendar.getInstance()
    private val today = now.get(Calendar.DAY_OF_MONTH)
    /**
     * Minutes since midnight: at 14:05 this is 845, which hora turns back into 14:05.
     */
    private val minutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)
    /**
     * Portuguese month abbreviations in calendar order, in the same form as the page's dates.
     */
    private val months = "Jan Fev Mar Abr Mai Jun Jul Ago Set Out Nov Dez".split(" ")
    private val month = months[now.get(Calendar.MONTH)]
    private fun hora(m: Int) = "%02d:%02d".format(m / 60, m % 60)

    private fun row(date: String, teams: String, extra: String, channel: String) =
        """<tr data-game-id="9"><td class="col-date">$date</td><td>$teams</td><td>$extra</td><td>$channel</td></tr>"""
    private fun team(name: String) = """<span class="team">$name</span>"""

    private fun load(forceOnline: Boolean = false, expected: Int): List<List<SportsMatch>> {
        val results = mutableListOf<List<SportsMatch>>()
        SportsAgendaManager.loadOrRefresh(app, forceOnline) { results += it }
        idleUntil { results.size == expected }
        return results
    }

    @Test
    fun showsStoredMatchesThenScrapedOnesAndCachesThem() {
        val page = "<table>" +
            row("<span>Amanhã</span> <span>20:00</span>", team("Benfica") + team("Porto"),
                """<span class="extra">Liga Portugal Betclic</span>""", """<a href="#" title="Sport TV 1">sport.tv1</a>""") +
            row("<span>$today Dez</span> <span>${hora(minutes)}</span>", team("Vit&#243;ria") + team("Roma &amp; Co"),
                """<span class="extra">UEFA Europa League</span>""", """<a title="x">Eleven 2</a>""") +
            row("<span>Amanhã</span> <span>22:00</span>", team("Benfica") + team("Braga"), "", """<a title="BTV">BTV 1</a>""") +
            row("<span>Amanhã</span> <span>21:00</span>", team("Sozinho"), "", "") +
            row("<span>Ontem</span> <span>20:00</span>", team("A") + team("B"), "", "") + "</table>"
        webRoot("ondebola.com/index.html" to page)
        var onMain = false
        val results = mutableListOf<List<SportsMatch>>()
        SportsAgendaManager.loadOrRefresh(app) {
            results += it
            onMain = Looper.myLooper() == Looper.getMainLooper()
        }
        // Read right after the call without idling, because the bundled list is delivered
        // synchronously before any scrape.
        assertEquals(listOf("Benfica", "Sporting", "Braga"), results[0].map { it.equipa_casa }) // bundled, at once
        idleUntil { results.size == 2 }
        assertTrue(onMain)
        // Scraped rows are renumbered 1 to 3 and their entities decoded. Competitions are mapped
        // to the app's labels, with Futebol when the cell is empty, and Eleven is renamed DAZN.
        // The one-team row and yesterday's row are dropped.
        assertEquals(listOf(
            SportsMatch("1", "Amanhã", "20:00", "🇵🇹 Liga Portugal", "Benfica", "Porto", "Sport TV 1", true),
            SportsMatch("2", "$today Dez", hora(minutes), "🏆 Liga Europa", "Vitória", "Roma & Co", "DAZN 2", false),
            SportsMatch("3", "Amanhã", "22:00", "Futebol", "Benfica", "Braga", "BTV 1", true)
        ), results[1])
        assertEquals(results[1], load(expected = 2)[0]) // the cache answers first next time
    }

    @Test
    fun forceOnlineSkipsTheStoredListAndAnEmptyScrapeFallsBackToTheFeed() {
        // A stored list exists, but forceOnline must not deliver it.
        File(app.cacheDir, "sports_agenda_cache.json").writeText(
            """{"jogos": [{"id": "c", "data": "Amanhã", "equipa_casa": "Guardado", "equipa_fora": "X"}]}""")
        // An empty table leaves nothing scraped, so the JSON feed is loaded instead, and its match
        // dated ontem is filtered out.
        webRoot("ondebola.com/index.html" to "<table></table>",
            "raw.githubusercontent.com/example-org/sports-agenda/main/data/agenda_jogos.json" to
                """{"jogos": [{"id": "f", "data": "Sábado", "hora": "15:00", "equipa_casa": "Do feed", "equipa_fora": "Y"},
                              {"id": "o", "data": "ontem", "hora": "15:00", "equipa_casa": "Antigo", "equipa_fora": "Z"}]}""")
        val results = load(forceOnline = true, expected = 1)
        // Waiting half a second more shows that no later delivery, such as the stored list,
        // follows the feed's one.
        idleFor(500)
        assertEquals(listOf(listOf("Do feed")), results.map { list -> list.map { it.equipa_casa } })
    }

    @Test
    fun filterDropsPastDaysAndLongFinishedMatchesOfToday() {
        fun match(data: String, hora: String) = SportsMatch(id = "$data $hora", data = data, hora = hora)
        // A match today that started 135 minutes ago is kept. maxOf keeps that time from going
        // negative before 02:15.
        val kept = listOf(match("Hoje", hora(minutes)), match("$today $month", hora(maxOf(0, minutes - 135))),
            match("Amanhã", "10:00"), match("${today + 1} $month", "00:00"), match("Domingo", ""),
            match("1 ${months[(now.get(Calendar.MONTH) + 1) % 12]}", "23:59")) // next month, past the current day
        val dropped = mutableListOf(match("Ontem", "23:00"), match("${today - 1} $month", "23:59"))
        // A start 136 minutes ago falls outside the window: at 14:00, 840 minutes, 11:45 stays and
        // 11:44 goes. Before 02:16 no such time exists today, so the case is left out.
        if (minutes >= 136) dropped += match("hoje", hora(minutes - 136))
        // The dropped matches come first in the input, so equality also shows the kept ones stay
        // in their order.
        assertEquals(kept, SportsAgendaManager.filterActiveMatches(dropped + kept))
    }
}
