package com.brasavia.norquayscale

import androidx.compose.runtime.MutableState

/** The draft bin with the typed capacity, starting and colony bushels; blank or unreadable text counts as 0. */
internal fun collectedBin(
    draft: MutableState<Bin>,
    capacity: MutableState<String>,
    starting: MutableState<String>,
    colony: MutableState<String>,
): Bin = draft.value.copy(
    capacityBushels = bushelsOf(capacity.value),
    startingBushels = bushelsOf(starting.value),
    colonyBushels = bushelsOf(colony.value),
)

private fun bushelsOf(text: String): Double = text.replace(",", "").trim().toDoubleOrNull() ?: 0.0
