package com.brasavia.norquayscale

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController

/** A stored 0 (unset) shows as an empty field. */
private fun num(v: Double): String = if (v == 0.0) "" else v.toString()

/** Every app setting, the alert switches, and back up / restore. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(vm: AppVm, nav: NavController) {
    val ctx = LocalContext.current
    val backup by vm.backupState.collectAsStateWithLifecycle()
    val restoring = remember { mutableStateOf(false) }
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> uri?.let(vm::restore) }
    LaunchedEffect(restoring.value) { if (restoring.value) { restoring.value = false; pick.launch(arrayOf("*/*")) } }
    val flagUnallocated = remember { mutableStateOf(Prefs.flagUnallocated(ctx)) }
    var flagMissing by remember { mutableStateOf(Prefs.flagMissingTickets(ctx)) }
    LaunchedEffect(flagUnallocated.value, flagMissing) { vm.refreshPrefs() }
    var engine by remember { mutableStateOf(Prefs.engine(ctx)) }
    var units by remember { mutableStateOf(Prefs.consumptionUnits(ctx)) }
    val apiKey = remember { mutableStateOf(Prefs.apiKey(ctx)) }
    val model = remember { mutableStateOf(Prefs.model(ctx)) }
    val lat = remember { mutableStateOf(num(Prefs.farmLatitude(ctx))) }
    val lon = remember { mutableStateOf(num(Prefs.farmLongitude(ctx))) }
    val address = remember { mutableStateOf(Prefs.farmAddress(ctx)) }
    val weatherKey = remember { mutableStateOf(Prefs.weatherKey(ctx)) }
    val mapbox = remember { mutableStateOf(Prefs.mapboxToken(ctx)) }
    val consumption = remember { mutableStateOf(num(Prefs.consumption(ctx))) }
    val price = remember { mutableStateOf(num(Prefs.fuelPrice(ctx))) }
    val rate = remember { mutableStateOf(num(Prefs.defaultRate(ctx))) }

    Scaffold(topBar = { TopAppBar(title = { Text("Settings") }, navigationIcon = { BackNavigationIcon(nav) }) }) { pad ->
        LazyColumn(
            Modifier.padding(pad).fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item { FlagUnallocatedItem(ctx, flagUnallocated) }
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Flag missing ticket numbers", Modifier.weight(1f))
                    Switch(flagMissing, { flagMissing = it; Prefs.setFlagMissingTickets(ctx, it) })
                }
            }
            item { SettingField("Gemini API key", apiKey) }
            item { SettingField("Gemini model", model) }
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    ScanEngine.entries.forEach { FilterChip(engine == it, { engine = it }, { Text(it.label) }) }
                }
            }
            item { SettingField("Farm latitude", lat) }
            item { SettingField("Farm longitude", lon) }
            item { SettingField("Farm address", address) }
            item { SettingField("OpenWeather key", weatherKey) }
            item { SettingField("Mapbox token", mapbox) }
            item { SettingField("Fuel consumption", consumption) }
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Consumption.entries.forEach { FilterChip(units == it, { units = it }, { Text(it.label) }) }
                }
            }
            item { SettingField("Fuel price per litre", price) }
            item { SettingField("Default rate per tonne", rate) }
            item {
                Button(onClick = {
                    Prefs.setApiKey(ctx, apiKey.value)
                    Prefs.setModel(ctx, model.value)
                    Prefs.setEngine(ctx, engine)
                    Prefs.setFarm(ctx, lat.value.toDoubleOrNull() ?: 0.0, lon.value.toDoubleOrNull() ?: 0.0, address.value)
                    Prefs.setWeatherKey(ctx, weatherKey.value)
                    Prefs.setMapboxToken(ctx, mapbox.value)
                    Prefs.setConsumption(ctx, consumption.value)
                    Prefs.setConsumptionUnits(ctx, units)
                    Prefs.setFuelPrice(ctx, price.value)
                    Prefs.setDefaultRate(ctx, rate.value)
                    vm.refreshFuelSettings()
                    vm.refreshMapboxToken()
                }, modifier = Modifier.fillMaxWidth()) { Text("Save settings") }
            }
            item { BackupRowItem(vm, ctx, restoring) }
            backup?.let { item { Text(it) } }
        }
    }
}

@Composable
private fun SettingField(label: String, state: MutableState<String>) =
    OutlinedTextField(state.value, { state.value = it }, Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = true)
