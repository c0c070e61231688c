/*
 * Drives the Rates & costs screen of MainActivity through Compose UI actions and checks the
 * results in the app view model's rateSheet and rateDao. FreshDb is rule order 0, so the database
 * is reset before rule 1 launches the activity. openRates can seed a wheat rate through the DAO
 * before it opens the screen from the menu. Each test waits on screen text or view model state
 * instead of asserting at once, because writes and flows settle asynchronously.
 */
package com.brasavia.norquayscale

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class RatesTest {
    @get:Rule(order = 0) val db = FreshDb()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()
    /**
     * This is a getter, not a stored value, so it reads the activity's view model only after the
     * compose rule has started the activity.
     */
    private val vm get() = compose.activity.appVm()

    /**
     * The match is by substring, so "Pay per bushel" also finds "Pay per bushel ($)". The wait
     * lasts up to 15 s.
     */
    private fun sees(text: String) = compose.waitUntil(15_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    private fun openRates(wheatPay: Double? = null) {
        // The seeded wheat rate gets pay as the second field and 0.0 as the third.
        if (wheatPay != null) runBlocking { vm.rateDao.upsertRate(CommodityRate("wheat", wheatPay, 0.0)) }
        compose.onNodeWithContentDescription("Menu").performClick()
        compose.onNodeWithText("Rates & costs").performClick()
    }
    private fun addCommodity(name: String) {
        compose.onNodeWithContentDescription("Add commodity").performClick()
        compose.onNodeWithText("Commodity").performTextInput(name)
        // The ancestor filter picks the dialog's "Add" button over any other node with that text.
        compose.onNode(hasText("Add") and hasAnyAncestor(isDialog())).performClick()
    }

    @Test fun payAndBushelWeightForANewCommodity() {
        openRates()
        addCommodity("Canola")
        sees("Pay per bushel")
        compose.onNodeWithText("Pay per bushel ($)").performTextInput("12.5")
        compose.onNodeWithText("Your bushel weight (kg/bu)").performTextInput("22")
        // 1,000 kg divided by 22 kg/bu is 45.45 bu, which the screen shows rounded to one decimal
        // as 45.5.
        sees("1,000 kg of canola = 45.5 bu")
        compose.waitUntil(15_000) { vm.rateSheet.value.payPerBushel("Canola") == 12.5 && vm.rateSheet.value.kgPerBushel("Canola") == 22.0 }
    }

    @Test fun costLinesAddEditDeleteAndTheNet() {
        openRates(wheatPay = 8.0)
        compose.onNodeWithText("Trucking").performScrollTo().performClick()
        sees("$/bu")
        compose.onNodeWithText("$/bu").performTextInput("0.5")
        // Pay of 8.00 minus the 0.50 cost gives 7.50.
        sees("Net $7.50/bu")
        compose.onNodeWithText("Cost").performTextReplacement("Hauling")
        compose.waitUntil(15_000) { vm.rateSheet.value.costLines("wheat").singleOrNull()?.label == "Hauling" }
        compose.onNodeWithContentDescription("Remove Hauling").performScrollTo().performClick()
        // With its only cost removed, wheat's net returns to the full 8.00 pay.
        sees("Net $8.00/bu")
    }

    @Test fun renamingACostLineThatReSortsStaysInItsRow() {
        runBlocking { listOf("Drying", "Trucking").forEach { vm.rateDao.insertCost(CostLine(commodity = "wheat", label = it)) } }
        openRates(wheatPay = 8.0)
        sees("Drying")
        // Clearing the field leaves it focused, so the letters typed below reach it through
        // isFocused.
        compose.onNodeWithText("Drying").performTextClearance()
        fun labels() = vm.rateSheet.value.costLines("wheat").map { it.label }.toSet()
        "Zinc".indices.forEach { i ->
            compose.onNode(isFocused()).performTextInput("Zinc"[i].toString())
            // After each letter the stored label must equal the prefix typed so far, for example
            // "Zi" after two letters. If the row moved while being re-sorted, letters would go
            // elsewhere and the set would not match.
            compose.waitUntil(5_000) { labels() == setOf("Trucking", "Zinc".take(i + 1)) }
        }
    }

    @Test fun cropColourAndAnExistingCommodityKeepsItsPay() {
        openRates(wheatPay = 8.0)
        sees("Net $8.00/bu")
        compose.onNodeWithText("Costs").performScrollTo() // brings the colour row above it into view
        // This clicks the fourth clickable child of a scrolling row, which the test expects to set
        // wheat's colour to palette entry 3.
        compose.onAllNodes(hasClickAction() and hasParent(hasScrollAction()))[3].performClick()
        assertEquals(CropColors.palette[3], CropColors.of("Wheat"))
        // Adding a commodity that already has a rate must not reset its pay, which is checked at
        // the end against 8.0.
        addCommodity("wheat")
        addCommodity("Oats") // written after any write for "wheat", so the check below sees it
        compose.waitUntil(15_000) { "oats" in vm.pricedCommodities.value }
        assertEquals(8.0, runBlocking { vm.rateDao.listRates() }.single { it.commodity == "wheat" }.payPerBushel, 0.0)
    }
}
