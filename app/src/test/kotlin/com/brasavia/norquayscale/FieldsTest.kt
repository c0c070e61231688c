/*
 * Drives the fields screens on a tall screen, with a fresh database per test: adding a field and
 * its work, drawing a boundary, importing boundary files and the weather card. Most tests open the
 * list with openFields and then wait on shown text with sees. Imports reach the view model either
 * through the system picker, answered by Robolectric's shadow with a file Uri, or through
 * importFields directly, and results are read back from fieldDao. Weather tests point
 * WeatherService.baseUrl at a local OpenWeather server that checks the API key.
 */
package com.brasavia.norquayscale

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pinch
import androidx.compose.ui.test.swipe
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import kotlinx.coroutines.runBlocking
import openweather.OpenWeatherStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h2000dp")
class FieldsTest {
    @get:Rule(order = 0) val db = FreshDb()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()
    private val vm get() = compose.activity.appVm()
    private val fieldDao get() = vm.fieldDao

    /**
     * Waits up to fifteen seconds for a substring match and fails the test if it never appears.
     */
    private fun sees(text: String) = compose.waitUntil(15_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    private fun openFields() {
        compose.onNodeWithContentDescription("Menu").performClick()
        compose.onNodeWithText("Fields").performClick()
    }
    private fun addField() {
        compose.onNodeWithText("Add field").performClick()
        // The editor counts as open once "Draw boundary" shows.
        sees("Draw boundary")
    }
    /**
     * Writes the text into the activity's cache dir and returns a file Uri the import code can
     * open.
     */
    private fun file(name: String, text: String) = Uri.fromFile(File(compose.activity.cacheDir, name).apply { writeText(text) })

    @Test fun addAFieldLogItsWorkAndSeeItsYield() {
        // A load already tagged "North 40" is counted toward the yield of the field with that
        // name.
        runBlocking { vm.ticketDao.insert(Ticket(commodity = "Wheat", netKg = 27_215.5, fieldName = "North 40")) }
        openFields()
        addField()
        compose.onNodeWithText("Name").performTextReplacement("North 40")
        compose.onNodeWithText("Acres").performTextInput("40")
        // 27,215.5 kg of wheat shows as 1,000 bu, and 1,000 bu over 40 acres is 25.0 bu/ac.
        sees("1 loads  ·  1,000 bu  ·  25.0 bu/ac")
        compose.onNodeWithText("Seeding", substring = true).performClick()
        sees("Cost ($)")
        compose.onNodeWithText("Cost ($)").performTextInput("120")
        // A $120 seeding over 40 acres is 120 / 40 = $3.00 per acre.
        sees("Field work $120.00  ·  $3.00/ac")
        compose.onNodeWithContentDescription("Remove Seeding").performClick()
        sees("Field work $0.00")
        compose.onNodeWithContentDescription("Back").performClick()
        sees("25.0 bu/ac")
        compose.onNodeWithText("North 40").performClick()
        compose.onNodeWithText("Delete field").performClick()
        sees("0 fields")
    }

    @Test fun drawABoundaryWithoutThePicture() {
        // Points the aerial export at a file that does not exist, so the boundary is drawn with no
        // picture behind it.
        Aerial.exportUrl = File(compose.activity.cacheDir, "no-imagery").toURI().toString()
        openFields()
        addField()
        compose.onNodeWithText("Draw boundary").performClick()
        // The swipe and pinch pan and zoom without adding corners, so only the three clicks count.
        compose.onNodeWithContentDescription("Satellite").performTouchInput {
            click(percentOffset(0.2f, 0.2f))
            swipe(center, center + Offset(-100f, 0f))
            pinch(center - Offset(40f, 0f), center - Offset(80f, 0f), center + Offset(40f, 0f), center + Offset(80f, 0f))
            click(percentOffset(0.8f, 0.2f))
            click(percentOffset(0.8f, 0.6f))
        }
        sees("3 corners")
        compose.onNodeWithText("Save").performClick()
        sees("Edit boundary")
        val field = runBlocking { fieldDao.list().single() }
        // Each of the three taps is saved as one point of the ring.
        assertEquals(3, field.ring.size)
        compose.onNodeWithContentDescription("Back").performClick()
        // After saving, the list card shows an aerial view, found by its content description.
        compose.onNodeWithContentDescription("Yard from the air").assertExists()
    }

    @Test fun importGeoJsonPickedByTheUser() {
        // An existing "North 40" with 10 acres is there to be matched by the lower-case "north 40"
        // in the file.
        runBlocking { fieldDao.insert(Field(name = "North 40", acres = 10.0)) }
        val uri = file("fields.geojson", """{"type":"FeatureCollection","features":[
            {"type":"Feature","properties":{"name":"north 40","acres":160},"geometry":{"type":"Polygon","coordinates":[[[-98,50],[-97.99,50],[-97.99,50.01]]]}},
            {"type":"Feature","properties":{"Name":"South"},"geometry":{"type":"MultiPolygon","coordinates":[[[[-98,49.9],[-97.99,49.9],[-97.99,49.91],[-98,49.91]]]]}}]}""")
        openFields()
        compose.onNodeWithText("Import").performClick()
        val picker = shadowOf(compose.activity).nextStartedActivityForResult.intent
        shadowOf(compose.activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(uri))
        // Both a Polygon and a MultiPolygon are read, and the name comes from either "name" or
        // "Name".
        sees("Imported 2 fields")
        val fields = runBlocking { fieldDao.list() }.associateBy { it.name }
        // Two fields, not three: the existing field is matched case-insensitively, and it takes
        // the file's spelling and its 160 acres.
        assertEquals(2, fields.size)
        assertEquals(160.0, fields.getValue("north 40").acres, 0.0)
        // Ring points keep the file's longitude, latitude order.
        assertEquals(-98.0 to 50.0, fields.getValue("north 40").ring.first())
        // South has no acres property, so its acres come from the polygon's area, within half an
        // acre.
        assertEquals(196.9, fields.getValue("South").acres, 0.5)
    }

    @Test fun importFarmOpsJsonAndRefuseABadFile() {
        vm.importFields(file("fields.json", """[{"name":"East","acres":80,"boundary":[{"lat":50,"lng":-98},{"lat":50,"lng":-97.99},{"lat":50.01,"lng":-97.99}]}]"""))
        compose.waitUntil(15_000) { vm.fieldImportState.value == "Imported 1 fields" }
        // Boundary objects given as lat and lng are stored in the same longitude, latitude pair
        // order as GeoJSON.
        assertEquals(listOf(-98.0 to 50.0, -97.99 to 50.0, -97.99 to 50.01), runBlocking { fieldDao.list().single().ring })
        vm.importFields(file("notes.txt", "not fields"))
        compose.waitUntil(15_000) { vm.fieldImportState.value?.startsWith("Import failed") == true }
        // A file that is neither format fails with this exact message in fieldImportState.
        assertEquals("Import failed: That file is not fields I can read — export it as GeoJSON.", vm.fieldImportState.value)
    }

    /**
     * use closes the weather server when the test ends.
     */
    @Test fun weatherCardFromTheFarmLocation() = OpenWeatherStandIn("farm-key").use { server ->
        WeatherService.baseUrl = server.baseUrl
        Prefs.setWeatherKey(compose.activity, "farm-key")
        Prefs.setFarm(compose.activity, 49.85, -99.95, "Brandon")
        // The expected humidity comes from the server's own reply for this key and position, so
        // the test does not hard-code weather values.
        val humidity = server.reply("weather", "farm-key", 49.85, -99.95).getJSONObject("main").getInt("humidity")
        val rains = server.slots("farm-key", 49.85, -99.95).any { it.has("rain") }
        openFields()
        sees("humidity $humidity%")
        // The forecast line depends on whether any forecast slot carries rain.
        sees(if (rains) "mm rain coming over" else "No rain in the five-day forecast")
    }

    @Test fun weatherRefusedForAWrongKey() = OpenWeatherStandIn("farm-key").use { server ->
        WeatherService.baseUrl = server.baseUrl
        val w = runBlocking { WeatherService.fetch("wrong-key", 49.85, -99.95) }
        assertFalse(w.ok)
        // A key the server rejects gives a result that is not ok and whose description carries the
        // HTTP status.
        assertEquals("Weather unavailable: HTTP 401", w.description)
    }
}
