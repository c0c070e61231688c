package com.brasavia.norquayscale

import androidx.compose.ui.graphics.Color

/** One bar in a chart. */
data class Bar(val label: String, val value: Double, val colour: Color)
