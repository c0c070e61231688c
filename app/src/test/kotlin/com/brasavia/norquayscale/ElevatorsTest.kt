package com.brasavia.norquayscale

import android.Manifest
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** Robolectric's own geocoder keeps its answers per instance, and Places makes one per look-up. */
@Implements(Geocoder::class)
class TownGeocoder {
    companion object {
        val towns = mutableMapOf<String, Address>()
        @JvmStatic @Implementation fun isPresent() = true
    }
    @Implementation fun getFromLocationName(name: String, max: Int): List<Address> = listOfNotNull(towns[name])
}

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h2000dp", shadows = [TownGeocoder::class])
class ElevatorsTest {
    @get:Rule(order = 0) val db = FreshDb()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()
    private val vm get() = compose.activity.appVm()

    private fun sees(text: String) = compose.waitUntil(15_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    private fun addElevator(name: String, address: String = "") {
        compose.onNodeWithContentDescription("Menu").performClick()
        compose.onNodeWithText("Elevators").performClick()
        sees("No co-ops saved")
        compose.onNodeWithText("Add elevator").performClick()
        sees("Elevator name")
        compose.onNodeWithText("Elevator name").performTextInput(name)
        if (address.isNotEmpty()) compose.onNodeWithText("Address").performTextInput(address)
    }
    private fun saved() = vm.elevators.value.single()

    @Test fun addFindDistanceFuelAndDelete() {
        TownGeocoder.towns["Brandon MB"] = Address(Locale.CANADA).apply { latitude = 49.84; longitude = -99.95; locality = "Brandon"; adminArea = "Manitoba" }
        Prefs.setConsumption(compose.activity, "40")
        Prefs.setFuelPrice(compose.activity, "1.50")
        vm.refreshFuelSettings()
        addElevator("Viterra", "Brandon MB")
        compose.onNodeWithText("Find distance").performClick()
        sees("Found Brandon, Manitoba")
        compose.waitUntil(15_000) { saved().latitude == 49.84 && saved().longitude == -99.95 && saved().name == "Viterra" }
        compose.onNodeWithText("One-way distance from farm (km)").performTextInput("50")
        sees("50.0 km one way · 100.0 km round trip")
        sees("40.0 L · $60.00 fuel per load")
        compose.onNodeWithContentDescription("Remove Viterra").performClick()
        sees("No co-ops saved")
    }

    @Test fun theDistanceBoxKeepsWhatIsTyped() {
        addElevator("Viterra")
        compose.onNodeWithText("One-way distance from farm (km)").performClick()
        listOf("1" to 1.0, "12" to 12.0, "12." to 12.0, "12.5" to 12.5).forEach { (typed, km) ->
            compose.onNode(isFocused()).performTextInput(typed.last().toString())
            compose.waitUntil(5_000) { saved().distanceKm == km }
            compose.onNode(isFocused()).assert(hasText(typed))
        }
    }

    @Test fun anAddressNotFoundLeavesTheElevatorAlone() {
        addElevator("Co-op", "Nowhere at all")
        compose.onNodeWithText("Find distance").performClick()
        sees("Could not find \"Nowhere at all\"")
        assertEquals(false, saved().located)
    }

    @Test fun myLocationPlacesTheElevator() {
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = compose.activity.getSystemService(LocationManager::class.java)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply { latitude = 50.1; longitude = -98.2; time = 1 })
        addElevator("Home bin site")
        compose.onNodeWithText("My location").performClick()
        compose.waitUntil(15_000) { saved().latitude == 50.1 && saved().longitude == -98.2 }
    }
}
