package com.brasavia.norquayscale

import androidx.compose.runtime.MutableState

/** The draft bin with the typed capacity, starting and colony bushels; blank or unreadable text counts as 0. */
internal fun collectedBin(
    draft: MutableState<Bin>,
    capacity: MutableState<String>,
    starting: MutableState<String>,
    colony: MutableState<String>,
): Bin = draft.value.copy(
    capacityBushels = numberOf(capacity.value),
    startingBushels = numberOf(starting.value),
    colonyBushels = numberOf(colony.value),
)
