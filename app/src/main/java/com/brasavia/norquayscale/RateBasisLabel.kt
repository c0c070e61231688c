/*
 * Shows a rate basis as plain text using its label.
 */
package com.brasavia.norquayscale

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun RateBasisLabel(b: RateBasis) {
    Text(b.label)
}
