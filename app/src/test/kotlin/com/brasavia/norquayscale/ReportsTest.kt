/*
 * Seeds a season of loads, rates, a contract, a transfer and a field through the DAOs, then opens
 * each Reports view and waits for its summary lines. haul must run after the compose rule has
 * started MainActivity, because it reaches the DAOs through the activity's view model. open goes
 * Menu → Reports and scrolls the tab row to the wanted view. Sharing is checked through the
 * chooser intents and the files under filesDir/exports, and DrawnTextPdf captures the text drawn
 * into PDF pages.
 */
package com.brasavia.norquayscale

import android.content.Intent
import android.graphics.Canvas
import android.graphics.pdf.PdfDocument
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.io.OutputStream
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.runBlocking
import openweather.OpenWeatherStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h2000dp", shadows = [ReportsTest.DrawnTextPdf::class])
class ReportsTest {
    @get:Rule(order = 0) val db = FreshDb()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()
    /**
     * The current year. haul dates its loads relative to it, so last year's load falls outside the
     * season.
     */
    private val year = Calendar.getInstance().get(Calendar.YEAR)

    /** Wheat and canola priced (wheat trucked at 0.50/bu), oats unpriced; 1,000 bu a load. */
    private fun haul() = runBlocking {
        val vm = compose.activity.appVm()
        vm.rateDao.upsertRate(CommodityRate("Wheat", 8.0))
        vm.rateDao.upsertRate(CommodityRate("Canola", 15.0))
        vm.rateDao.insertCost(CostLine(commodity = "Wheat", label = "Trucking", perBushel = 0.5))
        val bin = vm.binDao.insert(Bin(name = "Bin 1", commodity = "Wheat"))
        val c = vm.contractDao.insert(Contract(binId = bin, contractor = "Cargill", bushels = 3000.0, pricePerBushel = 9.0))
        vm.transferDao.insert(Transfer(binId = bin, destination = "Hogs", bushels = 100.0, dateText = "$year-09-01"))
        vm.fieldDao.insert(Field(name = "North", acres = 100.0))
        vm.fieldOpDao.insert(FieldOp(fieldName = "North", kind = "Spray", cost = 2500.0))
        // Each load is 1,000 bu according to the doc comment. The first load is last year's, and
        // the third is hauled against contract c.
        listOf(
            Ticket(dateText = "${year - 1}-09-01", commodity = "Wheat", netKg = 27215.5, toLocation = "Viterra"),
            Ticket(dateText = "$year-08-20", commodity = "Wheat", netKg = 27215.5, toLocation = "Viterra", fieldName = "North"),
            Ticket(dateText = "$year-08-21", commodity = "Wheat", netKg = 27215.5, fromLocation = "Bin 1", toLocation = "Cargill", contractId = c),
            Ticket(dateText = "$year-08-21", commodity = "Canola", netKg = 22679.6, toLocation = "Viterra"),
            Ticket(dateText = "$year-08-22", commodity = "Oats", netKg = 15422.1, toLocation = "Bin 1"),
        ).forEach { vm.ticketDao.insert(it) }
    }

    private fun open(view: String) {
        compose.onNodeWithContentDescription("Menu").performClick()
        compose.onNodeWithText("Reports").performClick()
        // The scrollable tab row is found by its "Season" child, then scrolled until the wanted
        // view's tab is composed.
        compose.onNode(hasScrollToIndexAction() and hasAnyChild(hasText("Season"))).performScrollToNode(hasText(view))
        compose.onNodeWithText(view).performClick()
    }

    private fun shows(vararg texts: String) = texts.forEach { t ->
        compose.waitUntil(5_000) { compose.onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun seasonMoneyLeavesOutUnpricedCropsAndLastYear() {
        haul(); open("Season")
        // Wheat is 2,000 bu × 8 = 16,000 and canola is 1,000 × 15 = 15,000, giving 31,000 over
        // 3,000 bu. Trucking is 2,000 × 0.50 = 1,000, so the net is 30,000, or 10.00/bu. The
        // contract is 3,000 bu × 9.00 = 27,000, with 1,000 bu hauled (9,000) and 2,000 bu owed
        // (18,000). The 100 bu transfer is valued at wheat's 8.00.
        shows("3,000 bu  ·  revenue $31,000.00  ·  cost $1,000.00", "Net $30,000.00  ·  $10.00/bu",
            "2,000 bu  ·  revenue $16,000.00  ·  cost $1,000.00", "Trucking",
            "$18,000.00 still to come", "1,000 bu hauled  ·  $9,000.00", "2,000 bu owed  ·  $18,000.00  ·  contracted $27,000.00",
            "100 bu  ·  revenue $800.00", "No rate set, not counted: Oats")
    }

    @Test fun aSeasonWithNoLoadsReadsEmpty() {
        runBlocking { compose.activity.appVm().ticketDao.insert(Ticket(dateText = "${year - 1}-09-01", commodity = "Wheat", netKg = 27215.5)) }
        open("Season")
        // Only last year's load exists, so this year's season is empty and the money summary is
        // absent.
        shows("No loads in $year")
        compose.onNodeWithText("Everything hauled").assertDoesNotExist()
    }

    @Test fun byDay() {
        haul(); open("By day")
        // That date has one wheat load and one canola load: 8,000 + 15,000 = 23,000, less 500
        // trucking on the wheat.
        shows("$year-08-21", "2 loads  ·  2,000 bu", "$23,000.00", "net $22,500.00")
    }

    @Test fun loadsByCrop() {
        haul(); open("Loads")
        // Wheat's three loads include last year's: 3 × 1,000 × 8 = 24,000, less 1,500 trucking,
        // gives 22,500.
        shows("3 loads  ·  3,000 bu", "$24,000.00", "net $22,500.00", "Oats")
    }

    @Test fun elevators() {
        haul(); open("Elevators")
        // The first elevator receives two wheat loads and the canola load: 8,000 + 8,000 + 15,000
        // = 31,000.
        shows("Viterra", "3 loads  ·  3,000 bu", "$31,000.00", "Cargill")
    }

    @Test fun fields() {
        haul(); open("Fields")
        // One load of 1,000 bu on 100 acres gives 10.0 bu/ac, and the 2,500 field cost gives
        // 25.00/ac.
        shows("North", "1 loads  ·  1,000 bu  ·  10.0 bu/ac", "Costs $2,500.00  ·  $25.00/ac")
    }

    @Test fun byYear() {
        haul(); open("By year")
        // This year has four loads, including the oats load; last year has one.
        shows("4 loads  ·  4,000 bu", "${year - 1}", "1 loads  ·  1,000 bu")
    }

    /**
     * use closes the weather server when the test ends.
     */
    @Test fun rainFromTheWeatherStandIn() = OpenWeatherStandIn("k").use { w ->
        WeatherService.baseUrl = w.baseUrl
        Prefs.setWeatherKey(compose.activity, "k")
        // The farm is unset, so the app asks for 0, 0; the stand-in's slots summed by their UTC day.
        val days = w.slots("k", 0.0, 0.0).groupBy { it.getString("dt_txt").take(10) }
        val mm = days.values.flatten().sumOf { it.optJSONObject("rain")?.optDouble("3h") ?: 0.0 }
        open("Rain")
        // The total is formatted with grouping and one decimal in the Canadian locale, to match
        // the screen.
        shows("${"%,.1f".format(Locale.CANADA, mm)} mm over ${days.size} days", days.keys.first())
    }

    @Test fun sharesTheMoneyReportAsPdfAndCsv() {
        haul(); open("Season")
        shows("Everything hauled")
        // Each share button must start a chooser whose wrapped intent carries the file's MIME
        // type.
        val types = listOf("Share PDF", "Share CSV").map { button ->
            compose.onNodeWithText(button).performClick(); compose.waitForIdle()
            // nextStartedActivity removes the intent it returns, so the second button's intent is
            // read fresh.
            val sent = shadowOf(compose.activity).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, sent.action)
            sent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.type
        }
        assertEquals(listOf("application/pdf", "text/csv"), types)
        val files = File(compose.activity.filesDir, "exports").listFiles()!!
        // The PDF file holds the drawn texts joined by newlines (see DrawnTextPdf), so lines can
        // be matched as plain text.
        val pdf = files.single { it.name.endsWith(".pdf") }.readText()
        assertTrue(pdf, "Wheat  (2,000.0 bu)\n$16,000.00 in  −  $1,000.00  =  $15,000.00" in pdf && "Net\n$30,000.00" in pdf &&
            "Cargill  —  1,000 bu hauled\n$9,000.00" in pdf && "Hogs  (100 bu)\n$800.00" in pdf && "Oats\nnot counted" in pdf)
        val csv = files.single { it.name.endsWith(".csv") }.readText()
        // CSV figures have two decimals and no grouping. The wheat row ends with its net per
        // bushel: 15,000 / 2,000 = 7.5000.
        assertTrue(csv, "3000.00,31000.00,1000.00,30000.00" in csv && "Wheat,2000.00,16000.00,1000.00,15000.00,7.5000" in csv &&
            "Trucking,1000.00" in csv && "Cargill,1000.00,9000.00,2000.00,18000.00" in csv && "Hogs,100.00,800.00" in csv && "\nOats\n" in csv)
    }

    /** Robolectric draws no PDFs: every page is one recording canvas, and the file gets the texts drawn within a page. */
    @Implements(PdfDocument::class)
    class DrawnTextPdf {
        /**
         * One canvas is shared by every page, so its text history keeps growing across pages.
         */
        private val canvas = Canvas()
        private var pageHeight = 0
        /**
         * Reflection builds a Page around the shared canvas, and the page height is kept for
         * writeTo.
         */
        @Implementation fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page = ReflectionHelpers.callConstructor(PdfDocument.Page::class.java,
            ClassParameter.from(Canvas::class.java, canvas), ClassParameter.from(PdfDocument.PageInfo::class.java, info)).also { pageHeight = info.pageHeight }
        @Implementation fun finishPage(page: PdfDocument.Page) = Unit
        @Implementation fun writeTo(out: OutputStream) = shadowOf(canvas).let { s ->
            out.write((0 until s.textHistoryCount).map { s.getDrawnTextEvent(it) }.filter { it.y <= pageHeight }.joinToString("\n") { it.text }.toByteArray())
        }
        @Implementation fun close() = Unit
    }
}
