/*
 * Provides two text fields with dropdown suggestions, one for picking a bin or other destination
 * and one for picking a driver. Each field keeps only its open/closed flag locally. The text is
 * owned by the caller, arriving as value and leaving through onValue, so suggestions are
 * recomputed from the current text on every recomposition. Typing reopens the menu, and choosing
 * an entry writes that entry back through onValue and closes the menu. The bin field also shows
 * each bin's free space and lists non-bin destinations in a separate section.
 */
package com.brasavia.norquayscale

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.util.Locale

/** Whole-number display for bushels, e.g. `123,456`. */
private fun formatBushels(value: Double): String =
    String.format(Locale.CANADA, "%,.0f", value)

/**
 * Free-text bin field that doubles as a dropdown of the known bins.
 *
 * Editing the text narrows the suggestion list to bins whose name *contains* what's been typed;
 * when nothing matches, every bin is offered.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BinField(
    value: String,
    bins: List<BinLevel>,
    onValue: (String) -> Unit,
    label: String,
    otherPlaces: List<String> = emptyList(),
    modifier: Modifier = Modifier,
) {
    // Menu visibility is the only state held here; the caller must pass edited text back in as
    // value for filtering to change.
    var expanded by remember { mutableStateOf(false) }
    // Bin names are trimmed and lowercased with Locale.ROOT and used only to drop duplicate
    // places, so " Bin 3 " in otherPlaces is hidden when a bin is named "bin 3".
    val known = bins.mapTo(mutableSetOf()) { it.bin.name.trim().lowercase(Locale.ROOT) }
    // Other destinations that aren't already bins, de-duplicated case-insensitively.
    val filteredPlaces = otherPlaces.mapNotNull { it.trim().takeIf(String::isNotEmpty) }
        .filter { it.lowercase(Locale.ROOT) !in known }
        .distinctBy { it.lowercase(Locale.ROOT) }
        .filter { value.isBlank() || it.contains(value.trim(), ignoreCase = true) }
    // Surrounding whitespace in the typed text is ignored. Example: a bin with capacity 0, one
    // with capacity 5000 holding 3200 (1800 free) and one with capacity 2000 holding 100 (1900
    // free) are ordered capacity-0, 1900, 1800.
    val filtered = bins
        .filter { value.isBlank() || it.bin.name.contains(value.trim(), ignoreCase = true) }
        .ifEmpty { bins }
        .sortedByDescending { level ->
            // Most room left first — a bin without a capacity sorts above everything.
            if (level.bin.capacityBushels > 0.0) level.bin.capacityBushels - level.currentBushels else Double.MAX_VALUE
        }

    ExposedDropdownMenuBox(
        expanded = expanded,
        onExpandedChange = { expanded = it },
        modifier = modifier,
    ) {
        // Every keystroke reports the new text and forces the menu open, so the list follows what
        // is typed.
        OutlinedTextField(
            value = value,
            onValueChange = {
                onValue(it)
                expanded = true
            },
            modifier = Modifier
                .menuAnchor(MenuAnchorType.PrimaryEditable)
                .fillMaxWidth(),
            label = { Text(label) },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded) },
            singleLine = true,
        )
        ExposedDropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
        ) {
            // "Full" takes priority over the free count. With capacity 5000 and 3200 held, the row
            // reads "name  •  1,800 free" with Canadian grouping and no decimals; a bin without a
            // capacity shows only its name.
            filtered.forEach { level ->
                val status = if (level.isFull) {
                    "  •  Full"
                } else if (level.bin.capacityBushels > 0) {
                    "  •  ${formatBushels(level.bin.capacityBushels - level.currentBushels)} free"
                } else {
                    ""
                }
                // Selecting writes the bin's name exactly as stored, untrimmed, back as the field
                // text.
                DropdownMenuItem(
                    text = { Text("${level.bin.name}$status") },
                    onClick = {
                        onValue(level.bin.name)
                        expanded = false
                    },
                )
            }
            // Destinations that aren't bins, kept under their own heading.
            if (filteredPlaces.isNotEmpty()) {
                // This section appears only when a place survives the typed-text filter, because
                // unlike bins, places never fall back to the full list.
                HorizontalDivider()
                Text(
                    "Other places",
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                )
                filteredPlaces.forEach { place ->
                    DropdownMenuItem(
                        text = { Text(place) },
                        onClick = {
                            onValue(place)
                            expanded = false
                        },
                    )
                }
            }
        }
    }
}

/**
 * Free-text driver field with suggestions from [drivers].
 *
 * Unlike [BinField], there is no fallback to the full list: a name that matches nobody hides the menu.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DriverField(
    value: String,
    drivers: List<String>,
    onValue: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    var expanded by remember { mutableStateOf(false) }
    // Names are trimmed, blanks are dropped, and case-insensitive duplicates are removed keeping
    // the first spelling, so "Sam" and "sam " yield just "Sam". The remaining names are then
    // filtered by the typed text.
    val known = drivers
        .mapNotNull { it.trim().takeIf(String::isNotEmpty) }
        .distinctBy { it.lowercase(Locale.ROOT) }
        .filter { value.isBlank() || it.contains(value.trim(), ignoreCase = true) }

    ExposedDropdownMenuBox(
        expanded = expanded,
        onExpandedChange = { expanded = it },
        modifier = modifier,
    ) {
        OutlinedTextField(
            value = value,
            onValueChange = {
                onValue(it)
                expanded = true
            },
            modifier = Modifier
                .menuAnchor(MenuAnchorType.PrimaryEditable)
                .fillMaxWidth(),
            label = { Text("Driver") },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded) },
            singleLine = true,
        )
        // Only offer the menu when it has something to offer.
        if (known.isNotEmpty()) {
            ExposedDropdownMenu(
                expanded = expanded,
                onDismissRequest = { expanded = false },
            ) {
                // Picking a name replaces the text with that trimmed, first-seen spelling.
                known.forEach { name ->
                    DropdownMenuItem(
                        text = { Text(name) },
                        onClick = {
                            onValue(name)
                            expanded = false
                        },
                    )
                }
            }
        }
    }
}
