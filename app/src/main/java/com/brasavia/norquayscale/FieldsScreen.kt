/*
 * Shows the fields list screen. It collects field, harvest, weather and import-status flows from
 * AppVm and refreshes the weather once on entry. It then lays out an import message, a
 * count-and-acres summary, an optional weather card, an aerial map when any field has a boundary,
 * and one card per field harvest. The bottom-bar buttons add a field or import one from a picked
 * document through the view model. Tapping a card or a field on the map navigates to "field/<id>",
 * and all numbers are formatted in the Canadian locale.
 */
package com.brasavia.norquayscale

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import coil.compose.AsyncImage
import coil.request.ImageRequest
import java.util.Locale

/**
 * Adds thousands grouping and rounds to whole units, so 1234.6 becomes "1,235".
 */
private fun formatAcres(value: Double): String = String.format(Locale.CANADA, "%,.0f", value)

private fun formatBushels(bu: Double): String = String.format(Locale.CANADA, "%,.0f", bu)

/**
 * Keeps one decimal with grouping, so 12.34 becomes "12.3". It is internal because other screens
 * can reuse it.
 */
internal fun formatOneDecimal(value: Double): String = String.format(Locale.CANADA, "%,.1f", value)

/**
 * A blank hex falls back to the default green. A string that parseColor rejects throws, and the
 * catch maps that to the same green, so a bad value never breaks the card.
 */
private fun fieldColor(hex: String): Color = try {
    Color(android.graphics.Color.parseColor(hex.ifBlank { "#4CAF50" }))
} catch (_: Throwable) {
    Color(0xFF4CAF50)
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FieldsScreen(vm: AppVm, nav: NavController) {
    val harvests by vm.fieldHarvests.collectAsStateWithLifecycle()
    val fields by vm.fields.collectAsStateWithLifecycle()
    val token by vm.mapboxToken.collectAsStateWithLifecycle()
    val weather by vm.weather.collectAsStateWithLifecycle()
    // Keyed on Unit, so the refresh runs once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.refreshWeather() }
    val importMessage by vm.fieldImportState.collectAsStateWithLifecycle()
    // OpenDocument gives null when the user cancels the picker, so only a real URI reaches
    // importFields.
    val pickFields = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocument(),
    ) { uri ->
        if (uri != null) vm.importFields(uri)
    }
    Scaffold(topBar = { TopAppBar(title = { Text("Fields") }, navigationIcon = { IconButton(onClick = { nav.popBackStack() }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") } }) },
        bottomBar = {
            Surface(tonalElevation = 3.dp) {
                Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // addField hands the new field's id to the callback, so navigation to its
                    // detail page happens only after the field exists.
                    Button(onClick = { vm.addField { id -> nav.navigate("field/$id") } }, modifier = Modifier.weight(1f).height(50.dp)) { Icon(Icons.Default.Add, null); Spacer(Modifier.size(6.dp)); Text("Add field") }
                    OutlinedButton(onClick = { vm.clearFieldImportState(); pickFields.launch(arrayOf("application/json", "application/geo+json", "*/*")) }, modifier = Modifier.height(50.dp)) { Text("Import") }
                }
            }
        }) { pad ->
        LazyColumn(Modifier.padding(pad).fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // The import message becomes the first list item only while it is non-null.
            importMessage?.let { msg -> item { Text(msg, fontWeight = FontWeight.SemiBold) } }
            item {
            // With no fields this reads "0 fields · 0 acres", because sumOf over an empty list
            // gives 0.0.
            val totalAcres = fields.sumOf { it.acres }
            Text("${fields.size} fields  ·  ${formatAcres(totalAcres)} acres", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
            }
            if (weather.ok) item { WeatherCard(weather) }
            // The aerial map is shown only when at least one field is mapped, and a tapped field
            // opens its detail page.
            if (fields.any { it.mapped }) item { FieldAerial(fields, Modifier.fillMaxWidth(), onTapField = { nav.navigate("field/${it.id}") }) }
            // Items are keyed by field id so rows keep their identity when the list changes.
            // LazyColumn requires these ids to be unique.
            items(harvests, key = { it.fieldInfo.id }) { fh -> FieldCard(fh) { nav.navigate("field/${fh.fieldInfo.id}") } }
        }
    }
}

@Composable
private fun WeatherCard(w: Weather) {
    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.secondaryContainer)) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // toInt truncates toward zero, so 7.8 °C shows as 7 and -3.6 as -3.
            Text("${w.tempC.toInt()}°C  ·  ${w.description}", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
            Text("Wind ${w.windKmh.toInt()} km/h  ·  humidity ${w.humidity}%", style = MaterialTheme.typography.bodySmall)
            // For example, 12.0 mm over 2 rain days with 3.5 mm in the next 24h gives "12.0 mm
            // rain coming over 2 days · 3.5 mm next 24h". The 24h part is omitted when that amount
            // is zero.
            val rainText = if (w.forecastRainMm > 0) {
                val days = "${w.rainDays} ${if (w.rainDays == 1) "day" else "days"}"
                val soon = if (w.rainNext24hMm > 0) "  ·  ${formatOneDecimal(w.rainNext24hMm)} mm next 24h" else ""
                "${formatOneDecimal(w.forecastRainMm)} mm rain coming over $days$soon"
            } else {
                "No rain in the five-day forecast"
            }
            Text(rainText, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

@Composable
private fun FieldCard(fh: FieldHarvest, onClick: () -> Unit) {
    val f = fh.fieldInfo
    // The whole card is the tap target for onClick.
    Card(Modifier.fillMaxWidth().clickable { onClick() }) {
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            // The colour swatch comes from the field's hex colour through fieldColor's fallback.
            Box(Modifier.size(34.dp).background(fieldColor(f.colorHex), RoundedCornerShape(6.dp)))
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                // The code joins the name only when it is non-blank, giving for example "North ·
                // N1". A null name is dropped by listOfNotNull.
                Text(listOfNotNull(f.name, f.code.takeIf { it.isNotBlank() }).joinToString("  ·  "), fontWeight = FontWeight.SemiBold)
                // Builds a line such as "160 ac · Canola · no boundary". The commodity and the
                // no-boundary note appear only when they apply.
                val meta = buildString {
                    append("${formatAcres(f.acres)} ac")
                    if (f.commodity.isNotBlank()) append("  ·  ${f.commodity}")
                    if (!f.mapped) append("  ·  no boundary")
                }
                Text(meta, style = MaterialTheme.typography.bodySmall)
            }
            Column(horizontalAlignment = Alignment.End) {
                // Zero or negative bushels show "no loads yet" instead. The bu/ac line is hidden
                // while bushelsPerAcre is not positive.
                if (fh.bushels > 0) {
                    Text("${formatBushels(fh.bushels)} bu", fontWeight = FontWeight.SemiBold)
                    if (fh.bushelsPerAcre > 0) Text("${formatOneDecimal(fh.bushelsPerAcre)} bu/ac", style = MaterialTheme.typography.bodySmall)
                } else Text("no loads yet", style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/**
 * Loads the image at url with Coil, crossfading it in once loaded. It fills the width at a 4:3
 * ratio over a rounded surface-variant background, which shows while loading.
 */
@Composable
private fun FieldMapImage(url: String) {
    val context = LocalContext.current
    AsyncImage(
        model = ImageRequest.Builder(context).data(url).crossfade(true).build(),
        contentDescription = "Field map",
        contentScale = ContentScale.FillWidth,
        modifier = Modifier.fillMaxWidth().aspectRatio(4f / 3f).background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(12.dp)),
    )
}
