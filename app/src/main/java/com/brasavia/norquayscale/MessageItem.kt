/*
 * Displays one caller-supplied message as semibold medium body text in a lazy list, with no state
 * or actions.
 */
package com.brasavia.norquayscale

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

@Composable
fun LazyItemScope.MessageItem(message: String) {
    Text(message, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold)
}
