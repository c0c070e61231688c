/*
 * Back arrows for top bars, each popping the navigation back stack by one entry; FarmNavIcon is
 * the same button under another name.
 */
package com.brasavia.norquayscale

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.navigation.NavController

@Composable
internal fun BackNavigationIcon(nav: NavController) = IconButton(onClick = { nav.popBackStack() }) {
    // Auto-mirrored, so the arrow flips in right-to-left layouts.
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
}

@Composable
internal fun FarmNavIcon(nav: NavController) = BackNavigationIcon(nav)
