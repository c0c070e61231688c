package com.brasavia.norquayscale

import androidx.compose.runtime.Composable

/** Free-text commodity with chips for known [suggestions] that contain what was typed. */
@Composable
internal fun CommodityField(value: String, suggestions: List<String>, onChange: (String) -> Unit) = SuggestField(
    "Commodity", value,
    suggestions.filter { it.contains(value.trim(), ignoreCase = true) && !it.equals(value.trim(), ignoreCase = true) },
    onChange,
)
