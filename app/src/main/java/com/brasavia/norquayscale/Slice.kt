package com.brasavia.norquayscale

import androidx.compose.ui.graphics.Color

/** One slice of a ring chart. */
data class Slice(val label: String, val value: Double, val colour: Color)
