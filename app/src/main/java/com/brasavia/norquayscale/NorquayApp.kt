/*
 * Hosts the app's single view model and navigation graph, turns launch paths into one-time scan,
 * restore or fields-import actions, and supplies the loads list's overflow menu and the free-plan
 * upsell dialog. Routes are plain strings, and the detail routes carry an id segment that id()
 * parses to a Long. The menu walks SCREENS in order and drops the MONEY_SCREENS routes when money
 * is hidden, so each route in SCREENS needs a matching composable in the NavHost.
 */
package com.brasavia.norquayscale

import android.net.Uri
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.NavBackStackEntry
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import java.io.File

/** The screens the menu reaches from the loads list, by route and title. */
private val SCREENS = listOf(
    "yard" to "Yard & bins", "invoices" to "Invoices", "reports" to "Reports", "fields" to "Fields",
    "elevators" to "Elevators", "rates" to "Rates & costs", "farm" to "Farm crew", "history" to "History",
    "settings" to "Settings", "modules" to "Unlock",
)

/** The menu entries that are all money, hidden from a role that doesn't see it. */
private val MONEY_SCREENS = setOf("invoices", "reports", "rates")

/**
 * A missing id argument throws NullPointerException and a non-numeric one NumberFormatException,
 * so detail routes must be built as "ticket/$id" with a numeric id.
 */
private fun NavBackStackEntry.id(): Long = arguments?.getString("id")!!.toLong()

/**
 * The app's root: one view model and one NavHost, starting on the loads list. A non-null path
 * starts a scan of that photo, a restore of that backup or an import of that fields file.
 */
@Composable
fun NorquayApp(scanPath: String?, restorePath: String?, importFieldsPath: String?) {
    // Created once here and passed to every screen, so all routes share this one instance.
    val vm: AppVm = viewModel()
    val nav = rememberNavController()
    // Keyed on Unit, so the launch actions run once when NorquayApp enters composition, not on
    // recomposition; the scan passes a callback that navigates to ticket/<id> with the id it is
    // given.
    LaunchedEffect(Unit) {
        scanPath?.let { vm.scanAndSave(File(it)) { id -> nav.navigate("ticket/$id") } }
        restorePath?.let { vm.restore(Uri.fromFile(File(it))) }
        importFieldsPath?.let { vm.importFields(Uri.fromFile(File(it))) }
    }
    MaterialTheme {
        Surface(Modifier.fillMaxSize()) {
            // Route strings here must match those that AppMenu and UpsellDialog navigate to, such
            // as "modules".
            NavHost(nav, startDestination = "loads") {
                composable("loads") { LoadsScreen(vm, nav) }
                composable("ticket/{id}") { TicketScreen(vm, it.id(), nav) }
                composable("history") { HistoryScreen(vm, nav) }
                composable("yard") { YardScreen(vm, nav) }
                composable("bin/{id}") { BinScreen(vm, it.id(), nav) }
                composable("invoices") { InvoicesScreen(vm, nav) }
                composable("newinvoice") { NewInvoiceScreen(vm, nav) }
                composable("invoice/{id}") { InvoiceScreen(vm, it.id(), nav) }
                composable("reports") { ReportsScreen(vm, nav) }
                composable("fields") { FieldsScreen(vm, nav) }
                composable("field/{id}") { FieldScreen(vm, it.id(), nav) }
                composable("boundary/{id}") { BoundaryEditorScreen(vm, it.id(), nav) }
                composable("elevators") { ElevatorsScreen(vm, nav) }
                composable("rates") { RatesScreen(vm, nav) }
                composable("farm") { FarmScreen(vm, nav) }
                composable("settings") { SettingsScreen(vm, nav) }
                composable("modules") { ModulesScreen(vm, nav) }
            }
        }
    }
}

/** The free plan's limit message while there is one, with the way to the unlock screen. */
@Composable
fun UpsellDialog(vm: AppVm, nav: NavController) {
    // upsell is either a message or null; dismissing, Not now and Unlock each call consumeUpsell,
    // and Unlock does so before navigating to "modules".
    val upsell by vm.upsell.collectAsStateWithLifecycle()
    upsell?.let { message ->
        AlertDialog(
            onDismissRequest = vm::consumeUpsell,
            text = { Text(message) },
            confirmButton = { TextButton(onClick = { vm.consumeUpsell(); nav.navigate("modules") }) { Text("Unlock") } },
            dismissButton = { TextButton(onClick = vm::consumeUpsell) { Text("Not now") } },
        )
    }
}

/** The loads list's menu: one entry per other top-level screen. */
@Composable
fun AppMenu(nav: NavController, seesMoney: Boolean) {
    // Plain remember rather than rememberSaveable, so the open flag resets to closed when the
    // activity is recreated.
    var open by remember { mutableStateOf(false) }
    IconButton(onClick = { open = true }) { Icon(Icons.Default.MoreVert, "Menu") }
    DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
        // With seesMoney false, invoices, reports and rates drop out, leaving seven of the ten
        // SCREENS entries in their listed order.
        SCREENS.filter { seesMoney || it.first !in MONEY_SCREENS }.forEach { (route, title) ->
            DropdownMenuItem(text = { Text(title) }, onClick = { open = false; nav.navigate(route) })
        }
    }
}
