/*
 * Three Compose screens for invoices: a list, a form that builds a new invoice from chosen loads,
 * and a screen for one invoice. The list reads vm.invoices and opens the route "invoice/{id}". The
 * form gathers ticket ids, customer fields, a basis and a rate, then calls vm.createInvoice, whose
 * callback opens the new invoice and removes the form from the back stack. The invoice screen
 * loads one invoice into local state and edits copies of it; changes reach the view model only
 * through Save, while PDF and Delete use the copy on screen.
 */
package com.brasavia.norquayscale

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import java.util.Locale

/** Every invoice, newest first; tap one to open it. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun InvoicesScreen(vm: AppVm, nav: NavController) {
    // Collection follows the lifecycle, so the list only updates while the screen is at least
    // started.
    val invoices by vm.invoices.collectAsStateWithLifecycle()
    Scaffold(topBar = {
        TopAppBar(title = { Text("Invoices") }, navigationIcon = { BackNavigationIcon(nav) }, actions = {
            TextButton(onClick = { nav.navigate("newinvoice") }) { Text("New invoice") }
        })
    }) { pad ->
        LazyColumn(Modifier.padding(pad).fillMaxSize(), contentPadding = PaddingValues(16.dp)) {
            // Keying by id keeps each row tied to its invoice when the list changes; LazyColumn
            // rejects two items with the same key, so ids must be unique.
            items(invoices, key = { it.id }) { inv ->
                ListItem(
                    headlineContent = { Text("${inv.number} — ${inv.customer}") },
                    supportingContent = { Text(inv.dateText) },
                    trailingContent = { Text(money(inv.total) + if (inv.paid) " · paid" else "") },
                    modifier = Modifier.clickable { nav.navigate("invoice/${inv.id}") },
                )
            }
        }
    }
}

/** Pick the loads, the customer and the rate; the new invoice opens once saved. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NewInvoiceScreen(vm: AppVm, nav: NavController) {
    // Used only to read the default rate from Prefs when the form first opens.
    val ctx = LocalContext.current
    // Every ticket is a candidate load; the list below shows one checkable row per ticket.
    val hauled by vm.allTickets.collectAsStateWithLifecycle()
    // Collected so that createInvoice reads the current rate sheet.
    vm.rateSheet.collectAsStateWithLifecycle()
    // Ticket ids of the chosen loads; as a state list, each toggle recomposes the rows and
    // re-evaluates whether Create is enabled.
    val selected = remember { mutableStateListOf<Long>() }
    // Kept as a MutableState object, not a delegated var, so BasisChipRow can be handed the state
    // and change it; createInvoice reads basis.value.
    val basis = remember { mutableStateOf(RateBasis.PER_TONNE) }
    var customer by remember { mutableStateOf("") }
    var address by remember { mutableStateOf("") }
    // Free text, passed to createInvoice exactly as typed.
    var date by remember { mutableStateOf("") }
    // Starts from the default rate in Settings, for the per-tonne basis the invoice starts on.
    var rate by remember { mutableStateOf(numberText(Prefs.defaultRate(ctx))) }
    var notes by remember { mutableStateOf("") }
    Scaffold(topBar = { TopAppBar(title = { Text("New invoice") }, navigationIcon = { BackNavigationIcon(nav) }) }) { pad ->
        LazyColumn(
            Modifier.padding(pad).fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The header item gets both the tickets and the selection list.
            item(content = LoadsHeader(hauled, selected))
            items(hauled, key = { it.id }) { t ->
                val on = t.id in selected
                // Both the row and its checkbox get the ticket, the shared selection and the on
                // value read during this composition.
                Row(Modifier.fillMaxWidth().clickable(onClick = TicketToggle(on, selected, t)), verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(on, TicketCheckToggle(on, selected, t))
                    // A blank commodity shows as "Load"; tonnes use Canadian grouping and two
                    // decimals, so 12345.678 shows as "12,345.68".
                    Text("${t.commodity.ifBlank { "Load" }} #${t.ticketNumber} · ${t.dateText} · ${"%,.2f".format(Locale.CANADA, t.tonnes)} t")
                }
            }
            item { OutlinedTextField(customer, { customer = it }, label = { Text("Customer") }, modifier = Modifier.fillMaxWidth()) }
            item { OutlinedTextField(address, { address = it }, label = { Text("Address") }, modifier = Modifier.fillMaxWidth()) }
            item { OutlinedTextField(date, { date = it }, label = { Text("Date") }, modifier = Modifier.fillMaxWidth()) }
            item(content = BasisChipRow(basis))
            item {
                // The decimal keyboard only suggests input; any text can still be entered, which
                // is why the button checks that the rate parses.
                OutlinedTextField(
                    rate, { rate = it }, label = { Text("Rate") }, modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                )
            }
            item { OutlinedTextField(notes, { notes = it }, label = { Text("Notes") }, modifier = Modifier.fillMaxWidth()) }
            item {
                Button(
                    onClick = {
                        vm.createInvoice(selected.toList(), customer, address, date, basis.value, rate.toDouble(), notes) { id ->
                            nav.navigate("invoice/$id") { popUpTo("newinvoice") { inclusive = true } }
                        }
                    },
                    enabled = selected.isNotEmpty() && rate.toDoubleOrNull() != null,
                ) { Text("Create invoice") }
            }
        }
    }
}

/** One invoice: its lines and total, paid, its own fields to edit, save, PDF and delete. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun InvoiceScreen(vm: AppVm, id: Long, nav: NavController) {
    // Needed for the PDF export and for the farm name that goes on the PDF.
    val ctx = LocalContext.current
    var inv by remember { mutableStateOf<Invoice?>(null) }
    // Reloads whenever id changes; until the load assigns inv, the screen composes nothing.
    LaunchedEffect(id) { inv = vm.loadInvoice(id) }
    // A null invoice, whether still loading or not found, leaves the screen empty.
    val i = inv ?: return
    Scaffold(topBar = { TopAppBar(title = { Text("Invoice ${i.number}") }, navigationIcon = { BackNavigationIcon(nav) }) }) { pad ->
        LazyColumn(
            Modifier.padding(pad).fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            items(i.lineItems) { l ->
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    // Quantity uses Canadian grouping and two decimals, followed by the line's
                    // unit.
                    Text("${l.description} · ${"%,.2f".format(Locale.CANADA, l.quantity)} ${l.unit}")
                    Text(money(l.amount))
                }
            }
            item { Text("Total ${money(i.total)}", style = MaterialTheme.typography.titleMedium) }
            item {
                // The whole row toggles paid in the local copy; the checkbox has no handler of its
                // own, so a tap anywhere on the row counts.
                Row(Modifier.clickable { inv = i.copy(paid = !i.paid) }, verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(i.paid, null)
                    Text("Paid")
                }
            }
            // Each edit replaces inv with a changed copy; nothing is stored until Save.
            item { OutlinedTextField(i.customer, { inv = i.copy(customer = it) }, label = { Text("Customer") }, modifier = Modifier.fillMaxWidth()) }
            item { OutlinedTextField(i.customerAddress, { inv = i.copy(customerAddress = it) }, label = { Text("Address") }, modifier = Modifier.fillMaxWidth()) }
            item { OutlinedTextField(i.dateText, { inv = i.copy(dateText = it) }, label = { Text("Date") }, modifier = Modifier.fillMaxWidth()) }
            item { OutlinedTextField(i.notes, { inv = i.copy(notes = it) }, label = { Text("Notes") }, modifier = Modifier.fillMaxWidth()) }
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Saves the copy as edited on screen, paid flag included, then leaves.
                    Button(onClick = { vm.saveInvoice(i); nav.popBackStack() }) { Text("Save") }
                    // The PDF is written from the copy on screen, so unsaved edits appear in it.
                    OutlinedButton(onClick = {
                        Export.share(ctx, Export.writeInvoicePdf(ctx, i, Prefs.farmName(ctx)), "application/pdf", "Invoice ${i.number}")
                    }) { Text("PDF") }
                    // Deletes the invoice and leaves without saving any pending edits.
                    OutlinedButton(onClick = { vm.deleteInvoice(i); nav.popBackStack() }) { Text("Delete") }
                }
            }
        }
    }
}
