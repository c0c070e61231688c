/*
 * Home screen that gathers the view model's ticket, grouping, filter, sort, rate, scan and role
 * flows into one scrolling column. A camera photo or a picked image goes to vm.scanAndSave, which
 * is given a callback that opens a ticket by id. Group chips and the grand total are computed from
 * all tickets, while the card list and both exports use the visible tickets. totalText turns one
 * group total into a chip label and adds money only for a role that may see it.
 */
package com.brasavia.norquayscale

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import java.io.File

/** The home screen: scan or add loads, group, filter and sort them, see totals and alerts, export. */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun LoadsScreen(vm: AppVm, nav: NavController) {
    val context = LocalContext.current
    val all by vm.allTickets.collectAsStateWithLifecycle()
    // The tickets left after the view model applies its filter and sort; the cards and the exports
    // use these.
    val tickets by vm.visibleTickets.collectAsStateWithLifecycle()
    val groupBy by vm.groupBy.collectAsStateWithLifecycle()
    val filter by vm.filter.collectAsStateWithLifecycle()
    val sortBy by vm.sortBy.collectAsStateWithLifecycle()
    val sheet by vm.rateSheet.collectAsStateWithLifecycle()
    val scan by vm.scan.collectAsStateWithLifecycle()
    val missing by vm.missingTickets.collectAsStateWithLifecycle()
    val unallocated by vm.unallocatedLoads.collectAsStateWithLifecycle()
    // Read once per composition from the sync state; it controls both the menu and whether money
    // appears in totals.
    val seesMoney = vm.sync.collectAsStateWithLifecycle().value.canSeeMoney
    // Passed to scanning and manual entry so they can open the ticket they create.
    val open: (Long) -> Unit = { id -> nav.navigate("ticket/$id") }
    // The camera writes into this file, kept across the camera app taking over the screen.
    var photoPath by rememberSaveable { mutableStateOf("") }
    // ok is false when the camera returns without a photo, and then nothing is scanned.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        if (ok) vm.scanAndSave(File(photoPath), open)
    }
    // Nothing is scanned when the pick is cancelled and the uri is null, or when copying into the
    // app gives null.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let(vm::copyIntoApp)?.let { vm.scanAndSave(it, open) }
    }

    UpsellDialog(vm, nav)

    Scaffold(topBar = { TopAppBar(title = { Text("Loads") }, actions = { AppMenu(nav, seesMoney) }) }) { pad ->
        LazyColumn(
            Modifier.padding(pad).fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The path is stored before launching, so the result callback can find the
                    // file. The authority must match the FileProvider authority declared for the
                    // app, or getUriForFile throws.
                    Button(onClick = {
                        val file = vm.newPhotoFile()
                        photoPath = file.path
                        camera.launch(FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file))
                    }) { Text("Scan ticket") }
                    OutlinedButton(onClick = { picker.launch("image/*") }) { Text("Pick photo") }
                    OutlinedButton(onClick = { vm.addByHand(open) }) { Text("Add by hand") }
                }
            }
            // Shown only while a scan is running.
            if (scan.isWorking) item { Column { Text("Reading the ticket…"); LinearProgressIndicator(Modifier.fillMaxWidth()) } }
            scan.lastResult?.let { item { MessageItem(it) } }
            // Info and error each get their own item, and both are dismissed through the same
            // clearMessages call.
            listOfNotNull(scan.info, scan.error).forEach { message ->
                item { Column { MessageItem(message); TextButton(onClick = vm::clearMessages) { Text("Dismiss") } } }
            }
            // Missing numbers are listed comma-separated.
            if (missing.isNotEmpty()) item { MessageItem("Missing ticket numbers: ${missing.joinToString()}") }
            if (unallocated.isNotEmpty()) item { MessageItem("Loads with no bin on either end: ${unallocated.size}") }
            item {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    GroupBy.entries.forEach { g ->
                        FilterChip(groupBy == g, onClick = { vm.setGroupBy(g) }, label = { Text(g.label) })
                    }
                }
            }
            // One chip per group with its totals; tapping one shows only its loads.
            item {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Totals come from all tickets, not the filtered ones, so every group keeps
                    // its chip while a filter is on; the chip matching the current filter shows as
                    // selected.
                    all.totalsBy(groupBy, sheet).forEach { t ->
                        FilterChip(filter == t.key, onClick = { vm.toggleFilter(t.key) }, label = { Text(totalText(t, seesMoney)) })
                    }
                }
            }
            // The grand total also ignores the filter and sort.
            item { Text(totalText(all.grandTotal(sheet), seesMoney)) }
            item {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    SortBy.entries.forEach { s ->
                        FilterChip(sortBy == s, onClick = { vm.setSortBy(s) }, label = { Text(s.label) })
                    }
                }
            }
            item {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Exports only the visible tickets, grouped and priced the same way as the
                    // screen.
                    OutlinedButton(onClick = {
                        Export.share(context, Export.writeCsv(context, tickets, groupBy, sheet), "text/csv", "Ticket book")
                    }) { Text("Export CSV") }
                    // The current filter becomes the PDF title, or "All loads" when no filter is
                    // set.
                    OutlinedButton(onClick = {
                        val pdf = Export.writePdf(context, tickets, groupBy, sheet, filter ?: "All loads")
                        Export.share(context, pdf, "application/pdf", "Ticket book")
                    }) { Text("Export PDF") }
                }
            }
            items(tickets, key = { it.id }) { t ->
                Card(Modifier.fillMaxWidth().clickable { open(t.id) }) {
                    Column(Modifier.padding(12.dp)) {
                        Text("#${t.ticketNumber.ifBlank { "—" }} ${t.commodity}")
                        // Net weight is rounded to whole kilograms with grouping in the device's
                        // default locale.
                        Text("${t.dateText} · ${"%,.0f".format(t.netKg)} kg net · ${t.fromLocation.ifBlank { "—" }} → ${t.toLocation.ifBlank { "—" }}")
                    }
                }
            }
        }
    }
}

// Bushels and money show only once rates make them known, money only to a role that sees it.
private fun totalText(t: GroupTotal, seesMoney: Boolean): String = buildString {
    // A key "Wheat" with 3 loads and 65940.4 kg gives "Wheat: 3 loads, 65,940 kg" in a locale that
    // groups with commas.
    append("${t.key}: ${t.loads} loads, ${"%,.0f".format(t.netKg)} kg")
    // Zero or negative bushels are left out entirely.
    if (t.bushels > 0) append(", ${"%,.0f".format(t.bushels)} bu")
    // Needs both the role flag and a priced group; a margin of 12480.2 appends ", $12,480 net".
    if (seesMoney && t.priced) append(", \$${"%,.0f".format(t.margin)} net")
}
