/*
 * Holds the fixed labels, titles and notes for the rates and costs screen, each wrapped as a
 * composable that emits one Text, plus the icon-only add-commodity button. The intro and
 * empty-state notes take their text styles from the MaterialTheme typography.
 */
package com.brasavia.norquayscale

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable internal fun ratesTitle() = Text("Rates & costs")
@Composable internal fun ratesIntro() = Text(
    "What each commodity pays per bushel and what it costs you to move it. Reports use these for the money.",
    style = MaterialTheme.typography.bodyMedium,
)
/**
 * The + this note refers to is the Add icon drawn by AddCommodityAction.
 */
@Composable internal fun noCommoditiesNote() = Text(
    "No commodities yet — scan a load or tap + to add one.",
    style = MaterialTheme.typography.bodySmall,
)
/**
 * The units sit in the labels: pay in dollars per bushel, own weight in kilograms per bushel.
 */
@Composable internal fun payLabel() = Text("Pay per bushel ($)")
@Composable internal fun ownWeightLabel() = Text("Your bushel weight (kg/bu)")
@Composable internal fun newCostLabel() = Text("New cost")
@Composable internal fun addCostLabel() = Text("Add")
@Composable internal fun costNameLabel() = Text("Cost")
@Composable internal fun costPerBushelLabel() = Text("$/bu")
@Composable internal fun addCommodityTitle() = Text("Add a commodity")
@Composable internal fun addCommodityConfirm() = Text("Add")
@Composable internal fun addCommodityCancel() = Text("Cancel")

/**
 * The content description is the only name screen readers get for this icon-only button.
 */
@Composable
internal fun AddCommodityAction(onClick: () -> Unit) = IconButton(onClick = onClick) {
    Icon(Icons.Default.Add, contentDescription = "Add commodity")
}
