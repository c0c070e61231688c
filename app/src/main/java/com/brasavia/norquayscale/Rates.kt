/*
 * Shows one editable card per commodity with its pay per bushel, its own bushel weight, a crop
 * colour and its cost lines, and totals the net pay per bushel. RatesScreen collects the commodity
 * list and the rate sheet from vm and builds a CommodityRateCard for each one. Every edit goes out
 * through a callback to a vm call, and the card then reads its figures back from the new sheet.
 * Text fields hold their own strings, remembered per commodity or per cost id, so typing is never
 * reformatted mid-entry. Colour picks are written through CropColors, and a dialog adds
 * commodities.
 */
package com.brasavia.norquayscale

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import java.util.Locale
import kotlin.math.abs

/**
 * Offered as one-tap cost chips until a cost with the same label, ignoring case, exists on that
 * card.
 */
private val COMMON_COSTS = listOf("Trucking", "Drying", "Elevator fees", "Seed / inputs")

/**
 * Uses Canadian grouping and two decimals, so 1234.5 gives "$1,234.50" and -12 gives "$-12.00".
 */
internal fun money(value: Double): String =
    "$" + String.format(Locale.CANADA, "%,.2f", value)

/**
 * Zero or negative gives a blank string, which lets a field show its placeholder. Otherwise it
 * rounds to four decimals and drops trailing zeros: 60.0 becomes "60.0000", then "60.", then "60".
 */
private fun trimNumber(value: Double): String =
    if (value <= 0) "" else String.format(Locale.CANADA, "%.4f", value)
        .trimEnd('0')
        .trimEnd('.')

/**
 * Three decimals keep cents fractions visible, so 0.125 gives "$0.125/bu".
 */
private fun perBu(value: Double): String =
    "$" + String.format(Locale.CANADA, "%.3f", value) + "/bu"

/**
 * Pay and costs per commodity, with the net (pay minus costs) per bushel.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RatesScreen(vm: AppVm, nav: NavController) {
    // Both flows are collected with the lifecycle, so a stopped screen does not keep updating;
    // each new sheet recomposes every card.
    val commodities by vm.pricedCommodities.collectAsStateWithLifecycle()
    val sheet by vm.rateSheet.collectAsStateWithLifecycle()
    // Only controls whether the add dialog is shown; it is not saved anywhere.
    var adding by remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { ratesTitle() },
                navigationIcon = { BackNavigationIcon(nav) },
                actions = { AddCommodityAction { adding = true } },
            )
        },
    ) { pad ->
        LazyColumn(
            Modifier.padding(pad).fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            item {
                ratesIntro()
            }
            // Only the intro and this note show while no commodity has a price yet.
            if (commodities.isEmpty()) item { noCommoditiesNote() }

            // Keys on the lower-cased name, so a card's remembered text stays with its commodity
            // when the list changes order.
            items(commodities, key = { it.lowercase() }) { commodity ->
                CommodityRateCard(
                    commodity,
                    sheet,
                    onPay = { vm.setPay(commodity, it) },
                    onBushelWeight = { vm.setBushelWeight(commodity, it) },
                    onAddCost = { vm.addCost(commodity, it) },
                    onSaveCost = { vm.saveCost(it) },
                    onDeleteCost = { vm.deleteCost(it) },
                )
            }
        }
    }
    if (adding) {
        // A new commodity starts with a pay of 0.0, which its card shows as a blank pay field; a
        // name already listed keeps its pay.
        AddCommodityDialog(commodities, { adding = false }) { name ->
            if (commodities.none { it.equals(name, ignoreCase = true) }) vm.setPay(name, 0.0)
            // The dialog closes in both cases, so a name that matches an existing one, ignoring
            // case, changes nothing.
            adding = false
        }
    }
}

@Composable
internal fun CommodityRateCard(
    commodity: String,
    sheet: RateSheet,
    onPay: (Double) -> Unit,
    onBushelWeight: (Double) -> Unit,
    onAddCost: (String) -> Unit,
    onSaveCost: (CostLine) -> Unit,
    onDeleteCost: (CostLine) -> Unit,
) {
    val pay = sheet.payPerBushel(commodity)
    val lines = sheet.costLines(commodity)
    val costsTotal = sheet.costPerBushel(commodity)
    // For example, a pay of 12.00 with costs of 0.45 gives a net of 11.55 per bushel.
    val net = pay - costsTotal
    val kgPerBu = sheet.kgPerBushel(commodity)

    // Local text state so the field can be blank rather than showing "0.00".
    var payText by remember(commodity) { mutableStateOf(if (pay == 0.0) "" else String.format(Locale.CANADA, "%.2f", pay)) }
    LaunchedEffect(pay) {                       // follow external changes
        // The typed text is parsed and compared with the sheet's value. Typing "12.5" sends 12.5,
        // and the new pay then matches the text, so it is left alone. A change from elsewhere
        // rewrites the field, with 13.0 shown as "13.00".
        if ((payText.replace(",", "").trim().toDoubleOrNull() ?: 0.0) != pay) payText = if (pay == 0.0) "" else String.format(Locale.CANADA, "%.2f", pay)
    }
    var costName by remember(commodity) { mutableStateOf("") }
    // This is only the user's own weight; zero means none is set, and the sheet's standard figure
    // is used instead.
    val bw = sheet.ownBushelWeight(commodity)
    var bwText by remember(commodity) { mutableStateOf(trimNumber(bw)) }
    LaunchedEffect(bw) {
        // The tolerance matches the four decimals trimNumber keeps, so a value that was only
        // rounded for display is not rewritten.
        if (abs((bwText.replace(",", "").trim().toDoubleOrNull() ?: 0.0) - bw) > 0.0001) bwText = trimNumber(bw)
    }

    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Only the first character is upper-cased for the title. The stored name and the keys
            // are unchanged.
            Text(commodity.replaceFirstChar { it.uppercase() }, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)

            OutlinedTextField(
                value = payText,
                onValueChange = { payText = it; onPay(it.replace(",", "").trim().toDoubleOrNull() ?: 0.0) },
                label = { payLabel() },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = bwText,
                onValueChange = { bwText = it; onBushelWeight(it.replace(",", "").trim().toDoubleOrNull() ?: 0.0) },
                label = { ownWeightLabel() },
                placeholder = { Text("Standard ${commodity.lowercase()} weight") },
                supportingText = {
                    Text(
                        if (bw > 0) "Using ${trimNumber(kgPerBu)} kg/bu"
                        else "Standard for ${commodity.lowercase()}: ${trimNumber(kgPerBu)} kg/bu",
                    )
                },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                modifier = Modifier.fillMaxWidth(),
            )
            // The guard avoids dividing by zero. At 27.2155 kg/bu, 1000 / 27.2155 ≈ 36.74, which
            // shows as "36.7 bu".
            if (kgPerBu > 0) {
                val bushelsPerTonne = 1000.0 / kgPerBu
                Text(
                    "1,000 kg of ${commodity.lowercase()} = ${String.format(Locale.CANADA, "%,.1f", bushelsPerTonne)} bu",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            CropColorRow(commodity)

            Text("Costs", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
            // Keyed by id, so a row that re-sorts as its label is typed keeps its own text.
            lines.forEach { line -> key(line.id) { CostLineRow(line, onSaveCost, onDeleteCost) } }

            // For example, with "Trucking" already listed, the first row holds Drying and Elevator
            // fees and the second row holds Seed / inputs.
            val suggestions = COMMON_COSTS.filter { lines.none { existing -> existing.label.equals(it, ignoreCase = true) } }
            if (suggestions.isNotEmpty()) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    suggestions.take(2).forEach { AssistChip(onClick = { onAddCost(it) }, label = { Text(it) }) }
                }
                if (suggestions.size > 2) {
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        suggestions.drop(2).forEach { AssistChip(onClick = { onAddCost(it) }, label = { Text(it) }) }
                    }
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = costName,
                    onValueChange = { costName = it },
                    label = { newCostLabel() },
                    singleLine = true,
                    modifier = Modifier.weight(1f),
                )
                Spacer(Modifier.width(8.dp))
                // Blank names are ignored. The name is trimmed before it is added, then the field
                // is cleared for the next entry.
                OutlinedButton(onClick = {
                    if (costName.isNotBlank()) { onAddCost(costName.trim()); costName = "" }
                }) { addCostLabel() }
            }

            // The totals card turns to the error colour as soon as the net drops below zero.
            Card(
                colors = CardDefaults.cardColors(
                    containerColor = if (net < 0) MaterialTheme.colorScheme.errorContainer
                    else MaterialTheme.colorScheme.primaryContainer,
                ),
            ) { CommodityTotals(net, pay, costsTotal) }
        }
    }
}

@Composable
private fun CommodityTotals(net: Double, pay: Double, costsTotal: Double) {
    Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("Pay ${money(pay)}/bu  −  costs ${perBu(costsTotal)}", style = MaterialTheme.typography.bodyMedium)
        Text("Net ${money(net)}/bu", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
    }
}

/* -- Crop colour -------------------------------------------------------- */

/**
 * A row of colour chips; the selected one gets a thicker ring.
 */
@Composable
private fun CropColorRow(commodity: String) {
    val context = LocalContext.current
    // This is read from CropColors only when the commodity changes. Setting it locally on a click
    // moves the thick ring at once, without reading the stored choice again.
    var selected by remember(commodity) { mutableStateOf(CropColors.of(commodity)) }

    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("Colour", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
        Row(
            // Scrolls sideways so every colour stays reachable on a narrow card.
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            CropColors.palette.forEach { colour ->
                val isSelected = colour == selected
                Box(
                    Modifier
                        .size(30.dp)
                        .clip(CircleShape)
                        .background(colour)
                        .border(
                            if (isSelected) 3.dp else 1.dp,
                            if (isSelected) MaterialTheme.colorScheme.onSurface
                            else MaterialTheme.colorScheme.outline.copy(alpha = 0.4f),
                            CircleShape,
                        )
                        .clickable {
                            // The choice is stored with the composition's context before the local
                            // selection moves.
                            CropColors.set(context, commodity, colour)
                            selected = colour
                        },
                )
            }
        }
    }
}

@Composable
private fun CostLineRow(line: CostLine, onSave: (CostLine) -> Unit, onDelete: (CostLine) -> Unit) {
    // Keyed on the id, not the label: two costs can share a name.
    // The label is editable too.
    var name by remember(line.id) { mutableStateOf(line.label) }
    // Costs show three decimals where pay shows two, so small per-bushel charges keep their
    // precision; zero shows as blank.
    var cost by remember(line.id) { mutableStateOf(if (line.perBushel == 0.0) "" else String.format(Locale.CANADA, "%.3f", line.perBushel)) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(
            value = name,
            onValueChange = { name = it; onSave(line.copy(label = it)) },
            label = { costNameLabel() },
            singleLine = true,
            modifier = Modifier.weight(1.4f),
        )
        Spacer(Modifier.width(8.dp))
        OutlinedTextField(
            value = cost,
            onValueChange = { cost = it; onSave(line.copy(perBushel = it.replace(",", "").trim().toDoubleOrNull() ?: 0.0)) },
            label = { costPerBushelLabel() },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            modifier = Modifier.weight(1f),
        )
        // The whole line is handed back, so the caller can remove it by its id.
        IconButton(onClick = { onDelete(line) }) {
            Icon(Icons.Default.Delete, contentDescription = "Remove ${line.label}")
        }
    }
}

@Composable
private fun AddCommodityDialog(existing: List<String>, onDismiss: () -> Unit, onAdd: (String) -> Unit) {
    // The name starts blank each time the dialog opens, because the dialog leaves composition when
    // it closes.
    var name by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onAdd(name.trim()) }, enabled = name.isNotBlank()) { addCommodityConfirm() }
        },
        dismissButton = { TextButton(onClick = onDismiss) { addCommodityCancel() } },
        title = { addCommodityTitle() },
        text = {
            CommodityField(name, emptyList(), onChange = { name = it })
        },
    )
}
