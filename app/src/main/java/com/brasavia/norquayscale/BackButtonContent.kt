/*
 * Shows a back arrow button that pops the given NavController's back stack when tapped.
 */
package com.brasavia.norquayscale

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavController

internal class BackButtonContent(
    private val nav: NavController,
) {
    @Composable
    fun Content() {
        // remember(nav) keeps one click lambda until nav changes; the trailing Unit drops
        // popBackStack's Boolean result so the lambda fits onClick.
        IconButton(remember(nav) { { nav.popBackStack(); Unit } }, content = { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") })
    }
}
