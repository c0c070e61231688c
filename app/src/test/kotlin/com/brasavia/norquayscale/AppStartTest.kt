package com.brasavia.norquayscale

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AppStartTest {
    @get:Rule(order = 0) val db = FreshDb()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test fun startsOnTheLoadsAndTheMenuReachesAScreen() {
        compose.onNodeWithText("Loads").assertExists()
        compose.onNodeWithContentDescription("Menu").performClick()
        compose.onNodeWithText("Rates & costs").performClick()
        compose.onNodeWithText("No commodities yet", substring = true).assertExists()
    }
}
