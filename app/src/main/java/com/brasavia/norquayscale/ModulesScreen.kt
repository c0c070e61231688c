/*
 * Shows the unlock screen: a licence-code card as the first row, then one row per Feature entry.
 * The card's state is held here as remembered holders and handed, with the coroutine scope and
 * context, to ModulesScreenItemContent. The subscription flag comes from Billing's shared flow.
 */
package com.brasavia.norquayscale

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ListItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController

/** The unlock card (licence code) and what the free plan leaves out. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ModulesScreen(vm: AppVm, nav: NavController) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Collected with the lifecycle, so updates stop while the screen is below the started state.
    val subscribed = Billing.subscribed.collectAsStateWithLifecycle()
    val code = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    val failed = remember { mutableStateOf(false) }
    // Remembered without keys, so the card is built once and keeps these same state holders across
    // recompositions; a later scope or context never reaches it.
    val card = remember { ModulesScreenItemContent(scope, ctx, subscribed, code, busy, message, failed) }

    Scaffold(topBar = { TopAppBar(title = { Text("Unlock") }, navigationIcon = { BackNavigationIcon(nav) }) }) { pad ->
        LazyColumn(
            Modifier.padding(pad).fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The card object is invoked with the LazyItemScope as its argument.
            item { card(this) }
            // Keyed by enum name, which is unique per entry, so rows keep their identity across
            // recompositions.
            items(Feature.entries, key = { it.name }) { f ->
                ListItem(headlineContent = { Text(f.title) }, supportingContent = { Text(f.blurb) }, leadingContent = { Text(f.icon) })
            }
        }
    }
}
