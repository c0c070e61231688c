/*
 * Shows the saved elevators as a list of editable cards, along with the round-trip fuel figures
 * for each haul. ElevatorsScreen collects the elevator list, the fuel sheet and the sync state
 * from AppVm, then passes each elevator with that shared state to ElevatorCard. The card keeps its
 * own text state and saves a rebuilt Elevator through onSave on every edit. Geocode lookups run in
 * the screen's coroutine scope and report their result in a snackbar. FuelSection turns a positive
 * one-way distance into round-trip, litre and cost lines.
 */
package com.brasavia.norquayscale

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * Uses Canadian grouping with one decimal place, so 1234.56 becomes "1,234.6"; push strips those
 * commas again before parsing the distance box.
 */
private fun km(v: Double): String = "%,.1f".format(Locale.CANADA, v)
private fun litres(v: Double): String = "%,.1f".format(Locale.CANADA, v)
/**
 * Accent colour used only for the empty-list notice.
 */
private val Bronze = Color(0xFF9C6B30)

/**
 * Co-op / elevator list. Each card has the address, a geocode lookup, a "use my
 * location" button, and a manual kilometres fallback.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ElevatorsScreen(vm: AppVm, nav: NavController) {
    // Collecting with the lifecycle recomposes the screen whenever the view model publishes a new
    // list or sheet, including after each save from a card.
    val elevators by vm.elevators.collectAsStateWithLifecycle()
    val sheet by vm.fuelSheet.collectAsStateWithLifecycle()
    // Only canSeeMoney is read from the sync state; it decides whether FuelSection shows litres
    // and cost.
    val seesMoney = vm.sync.collectAsStateWithLifecycle().value.canSeeMoney
    val snack = remember { SnackbarHostState() }
    // The scope outlives single recompositions, which lets the suspending locate call and
    // showSnackbar run after the click handler returns.
    val scope = rememberCoroutineScope()

    Scaffold(
        topBar = {
            TopAppBar(title = { Text("Elevators & the haul") }, navigationIcon = {
                IconButton(onClick = { nav.popBackStack() }) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                }
            })
        },
        bottomBar = {
            Surface(tonalElevation = 3.dp) {
                Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp)) {
                    Text(
                        "Fuel = truck litres/100 km × round-trip km × \$/L",
                        style = MaterialTheme.typography.labelLarge,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Text(
                        "Add fill litres to a load, tap fill from the pump, and the cost reconciles itself.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        },
        snackbarHost = { SnackbarHost(snack) },
    ) { pad ->
        LazyColumn(
            modifier = Modifier
                .padding(pad)
                .fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item {
                Text(
                    "Saved elevators — distance from your farm each",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // A farm at exactly 0.0, 0.0 counts as unset, so the hint card shows only while both
            // farm coordinates are zero.
            if (sheet.farmLatitude == 0.0 && sheet.farmLongitude == 0.0) {
                item {
                    Card(
                        colors = CardDefaults.cardColors(
                            containerColor = MaterialTheme.colorScheme.tertiaryContainer,
                        ),
                    ) {
                        Text(
                            "Set your farm once in Settings → Farm location (or tap “my location” on a card below) " +
                                "— the coordinates are what fill-up locating uses.",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onTertiaryContainer,
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(14.dp),
                        )
                    }
                }
            }
            // The notice replaces nothing: the Add elevator button below still renders when the
            // list is empty.
            if (elevators.isEmpty()) {
                item {
                    Text(
                        "No co-ops saved — add the elevators you truck to below.",
                        style = MaterialTheme.typography.bodyMedium,
                        fontWeight = FontWeight.SemiBold,
                        color = Bronze,
                    )
                }
            }
            // Keying by id keeps each card's remembered text state attached to its elevator when
            // items are added, removed or reordered.
            items(elevators, key = { it.id }) { el ->
                ElevatorCard(
                    elevator = el,
                    sheet = sheet,
                    seesMoney = seesMoney,
                    onSave = { vm.saveElevator(it) },
                    onDelete = { vm.deleteElevator(it) },
                    onLocate = { e ->
                        scope.launch {
                            // locateElevator suspends and returns the text to show; showSnackbar
                            // then suspends until the message is dismissed or times out.
                            val message = vm.locateElevator(e)
                            snack.showSnackbar(message)
                        }
                    },
                )
            }
            // The new card appears only once the elevators flow emits the updated list.
            item { OutlinedButton(onClick = { vm.addElevator() }, modifier = Modifier.fillMaxWidth()) { Text("Add elevator") } }
        }
    }
}

@Composable
private fun ElevatorCard(
    elevator: Elevator,
    sheet: FuelSheet,
    seesMoney: Boolean,
    onSave: (Elevator) -> Unit,
    onDelete: (Elevator) -> Unit,
    onLocate: (Elevator) -> Unit,
) {
    val ctx = LocalContext.current
    // State keyed on elevator.id survives the new Elevator objects that arrive after each save, so
    // typing is not overwritten; it resets only for a different id.
    var name by remember(elevator.id) { mutableStateOf(elevator.name) }
    var address by remember(elevator.id) { mutableStateOf(elevator.address) }
    // A zero or negative stored distance shows an empty box instead of "0.0".
    fun distanceText() = if (elevator.distanceKm > 0) km(elevator.distanceKm) else ""
    // Keeps what is typed; a stored distance that differs from what the box reads (a lookup)
    // rebuilds the text from km().
    var distText by remember(elevator.id) { mutableStateOf(distanceText()) }
    // Example: after a lookup stores 42.3 while the box reads "", the text becomes "42.3". If the
    // user typed "42.30", push stored 42.3, the values match and the typed text stays.
    LaunchedEffect(elevator.distanceKm) { if (numberOf(distText) != elevator.distanceKm) distText = distanceText() }
    // Commit edits whenever any field changes
    fun push(replace: (Elevator) -> Elevator = { it }) {
        // Empty or unparsable text saves 0.0, so clearing the box also clears the stored distance.
        val km = distText.replace(",", "").trim().toDoubleOrNull() ?: 0.0
        // The replace lambda runs after the name, address and distance edits are applied, so
        // callers only add fields such as coordinates; the default leaves the copy unchanged.
        onSave(replace(elevator.copy(name = name, address = address, distanceKm = km)))
    }

    // Used only when permission is missing; a denial does nothing and saves nothing.
    val locationPerm = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            // When no location fix comes back, the elevator is left unchanged.
            val hit = Places.here(ctx)
            if (hit != null) push { it.copy(latitude = hit.latitude, longitude = hit.longitude) }
        }
    }

    // Computed on every recomposition from the stored elevator and farm coordinates; a positive
    // value turns on the fuel card and the straight-line hint.
    val oneWay = Haul.oneWayKm(elevator, sheet.farmLatitude, sheet.farmLongitude)

    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            OutlinedTextField(
                value = name,
                onValueChange = { name = it; push() },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Elevator name") },
                singleLine = true,
            )
            OutlinedTextField(
                value = address,
                onValueChange = { address = it; push() },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Address") },
                singleLine = true,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Passes the typed name and address, not the stored ones, so a lookup uses what
                // the user sees even if the latest save has not yet come back.
                OutlinedButton(
                    onClick = { onLocate(elevator.copy(name = name, address = address)) },
                    modifier = Modifier.weight(1f),
                    enabled = address.isNotBlank(),
                ) {
                    Icon(Icons.Filled.Search, null, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(6.dp))
                    Text("Find distance")
                }
                // With permission already held, the location is read right away; otherwise the
                // launcher's callback does the same work once permission is granted.
                OutlinedButton(
                    onClick = {
                        if (Places.canReadLocation(ctx)) {
                            val hit = Places.here(ctx)
                            // Stores this device position as the elevator's coordinates, together
                            // with the current name, address and distance.
                            if (hit != null) push { it.copy(latitude = hit.latitude, longitude = hit.longitude) }
                        } else locationPerm.launch(Manifest.permission.ACCESS_FINE_LOCATION)
                    },
                    modifier = Modifier.weight(1f),
                ) {
                    Icon(Icons.Filled.MyLocation, null, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(6.dp))
                    Text("My location")
                }
            }

            OutlinedTextField(
                value = distText,
                onValueChange = { distText = it; push() },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("One-way distance from farm (km)") },
                supportingText = {
                    Text(
                        when {
                            // Stored coordinates take priority, so this message shows even when
                            // oneWay is also positive.
                            elevator.latitude != 0.0 || elevator.longitude != 0.0 -> "Located from coordinates"
                            oneWay > 0 -> "Straight-line estimate — type the road km if it differs"
                            else -> "Type road km, use “Find distance”, or set this elevator as the farm"
                        },
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                singleLine = true,
            )

            // The fuel card is hidden until a positive one-way distance is known.
            if (oneWay > 0) {
                Card(
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.primaryContainer,
                    ),
                ) {
                    FuelSection(oneWayKm = oneWay, sheet = sheet, seesMoney = seesMoney)
                }
            }

            Row(verticalAlignment = Alignment.CenterVertically) {
                Spacer(Modifier.weight(1f))
                // Deletes the stored elevator; unsaved local text plays no part, and the
                // description uses the stored name.
                IconButton(onClick = { onDelete(elevator) }) {
                    Icon(Icons.Filled.Delete, "Remove ${elevator.name}",
                        tint = MaterialTheme.colorScheme.error)
                }
            }
        }
    }
}

/** The haul's round trip, and its litres and fuel cost once consumption and price are both set. */
@Composable
private fun FuelSection(oneWayKm: Double, sheet: FuelSheet, seesMoney: Boolean) {
    Column(modifier = Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // The round trip is twice the one-way figure: 42.3 km one way shows "84.6 km round trip".
        Text("${km(oneWayKm)} km one way · ${km(oneWayKm * 2)} km round trip", fontWeight = FontWeight.SemiBold)
        // The litres and cost line needs both money visibility and a priced sheet; without either,
        // only the distance line shows.
        if (seesMoney && sheet.isPriced) Text(
            "${litres(Haul.litresForRoundTrip(oneWayKm, sheet.litresPer100Km))} L · " +
                "${money(Haul.fuelCost(oneWayKm, sheet.litresPer100Km, sheet.pricePerLitre))} fuel per load",
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
