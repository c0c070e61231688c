/*
 * Shows one report view at a time, chosen by filter chips, reading the view model's tickets, rate
 * sheet, bin levels, field harvests and weather as lifecycle-aware state. SEASON renders the
 * MoneyReport that moneyReport builds for the current calendar year and can share it as PDF or
 * CSV. DAY, LOADS, ELEVATOR and YEAR regroup every ticket through reportRows, FIELDS sorts the
 * harvests, and RAIN refreshes weather when it is chosen. Each list section hands LazyColumn's
 * items small key, content-type and item objects built over the same list.
 */
package com.brasavia.norquayscale

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Every bar gets the same colour, and each bar's height comes from its row's bushels.
 */
private fun bars(rows: List<ReportRow>, colour: Color): List<Bar> = rows.map { Bar(it.label, it.bushels, colour) }

/** Money lines under a title, each a card. */
private fun LazyListScope.moneyLines(title: String, lines: List<MoneyLine>) {
    // An empty list adds nothing to the column, not even the title.
    if (lines.isEmpty()) return
    item { Text(title, fontWeight = FontWeight.SemiBold) }
    // Keys prefix the section title to the line label, so a label that appears in two sections,
    // such as a crop name under By crop and Taken for the farm, still gives distinct keys.
    items(lines.size, MoneyLineKey({ title + (it as MoneyLine).label }, lines), MoneyLineContentType(MoneyLineDefaultContentType, lines), MoneyLineItem(lines))
}

/** The seven report views over the loads, rates and costs, contracts, bins, fields and rain. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReportsScreen(vm: AppVm, nav: NavController) {
    val tickets by vm.allTickets.collectAsStateWithLifecycle()
    val sheet by vm.rateSheet.collectAsStateWithLifecycle()
    val levels by vm.binLevels.collectAsStateWithLifecycle()
    val harvests by vm.fieldHarvests.collectAsStateWithLifecycle()
    val weather by vm.weather.collectAsStateWithLifecycle()
    // rememberSaveable keeps the chosen view through activity recreation; enums are Serializable,
    // so they can be saved without a custom saver.
    var view by rememberSaveable { mutableStateOf(ReportView.SEASON) }
    // Read from the clock on every recomposition, so the season is always the current calendar
    // year.
    val season = Calendar.getInstance().get(Calendar.YEAR)
    // Rebuilt only when tickets, sheet or levels change; season is not a key, so a year rollover
    // while the screen stays open keeps the old report until one of them changes.
    val report = remember(tickets, sheet, levels) { moneyReport(tickets, sheet, levels, season) }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Runs on the composition's scope, so an unfinished write and share is cancelled if the screen
    // leaves composition.
    fun share(pdf: Boolean) = scope.launch {
        Export.share(context, writeShareFile(pdf, context, report), if (pdf) "application/pdf" else "text/csv", "Season $season money")
    }
    // Keyed on view, so weather refreshes each time RAIN is selected rather than on every
    // recomposition while it stays selected.
    LaunchedEffect(view) { if (view == ReportView.RAIN) vm.refreshWeather() }
    val primary = MaterialTheme.colorScheme.primary
    Scaffold(topBar = { TopAppBar(title = { Text("Reports") }, navigationIcon = { BackNavigationIcon(nav) }) }) { pad ->
        LazyColumn(Modifier.padding(pad).fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            item {
                val views = ReportView.entries
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Selecting a chip writes view, which makes the when below emit only that
                    // view's sections.
                    items(views.size, ReportViewKey({ (it as ReportView).name }, views)) { i ->
                        FilterChip(view == views[i], { view = views[i] }, { Text(views[i].label) })
                    }
                }
            }
            when (view) {
                ReportView.SEASON -> {
                    item { Text("Season $season", style = MaterialTheme.typography.titleMedium) }
                    // Either an empty note or the totals card is shown, but the share buttons
                    // appear in both cases.
                    if (report.isEmpty) item { Text("No loads in $season") }
                    else item { Card(Modifier.fillMaxWidth(), content = MoneyLineCardContent(MoneyLine("Everything hauled", report.bushels, report.revenue, report.cost))) }
                    item {
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            OutlinedButton({ share(true) }) { Text("Share PDF") }
                            OutlinedButton({ share(false) }) { Text("Share CSV") }
                        }
                    }
                    moneyLines("By crop", report.byCommodity)
                    moneyLines("Where the costs went", report.costs)
                    // The heading needs at least one buyer; for an empty list the items call below
                    // adds no rows.
                    if (report.buyers.isNotEmpty()) item { Text("Buyers  ·  ${money(report.outstandingValue)} still to come", fontWeight = FontWeight.SemiBold) }
                    // Buyer names work as keys because moneyReport groups contracts by trimmed
                    // contractor, with blank names as "Unspecified", so each name occurs once.
                    items(report.buyers.size, BuyerLineKey({ (it as BuyerLine).buyer }, report.buyers), BuyerLineContentType(ItemsDefaultContentType, report.buyers)) { i ->
                        val b = report.buyers[i]
                        Card(Modifier.fillMaxWidth()) {
                            Column(Modifier.padding(14.dp)) {
                                Text(b.buyer, fontWeight = FontWeight.SemiBold)
                                // The same rounding and grouping as whole(), so 1234.5 bushels
                                // shows as "1,235".
                                Text("${"%,.0f".format(Locale.CANADA, b.deliveredBushels)} bu hauled  ·  ${money(b.deliveredValue)}")
                                Text("${"%,.0f".format(Locale.CANADA, b.outstandingBushels)} bu owed  ·  ${money(b.outstandingValue)}  ·  contracted ${money(b.contractedValue)}", style = MaterialTheme.typography.bodySmall)
                            }
                        }
                    }
                    moneyLines("Taken for the farm", report.colonyDraw)
                    // Lists crops whose loads this season were left out of By crop and the cost
                    // lines because the sheet prices none of them.
                    if (report.unpriced.isNotEmpty()) item { Text("No rate set, not counted: ${report.unpriced.joinToString(", ")}") }
                }
                ReportView.DAY -> {
                    // Uses every ticket, not just this season's; the list sorts labels as text,
                    // descending, and the chart gets the same rows reversed into ascending order.
                    val rows = reportRows(tickets, sheet, GroupBy.DATE::keyOf).sortedByDescending { it.label }
                    item { BarChart(bars(rows.reversed(), primary)) }
                    items(rows.size, DayRowKey({ (it as ReportRow).label }, rows), DayRowContentType(DayRowDefaultContentType, rows), DayRowItem(rows))
                }
                ReportView.LOADS -> {
                    // Groups all tickets by commodity across all years, so the donut's centre
                    // count is tickets.size.
                    val rows = reportRows(tickets, sheet, GroupBy.COMMODITY::keyOf).sortedByDescending { it.bushels }
                    item { Donut(rows.map { Slice(it.label, it.bushels, CropColors.of(it.label)) }, "${tickets.size}", "loads") }
                    items(rows.size, LoadsRowKey({ (it as ReportRow).label }, rows), LoadsRowContentType(LoadsRowDefaultContentType, rows), LoadsRowItem(rows))
                }
                ReportView.ELEVATOR -> {
                    // Groups by bin key and sorts by bushels, and the chart and the list share
                    // this order.
                    val rows = reportRows(tickets, sheet, GroupBy.BIN::keyOf).sortedByDescending { it.bushels }
                    // One ReportRowItemContent holds the sorted rows, so each item call only
                    // passes its index.
                    val card = ReportRowItemContent(rows)
                    item { BarChart(bars(rows, primary)) }
                    items(rows.size, ItemKey({ (it as ReportRow).label }, rows), ItemContentType(ItemsDefaultContentType, rows)) { card(this, it) }
                }
                ReportView.FIELDS -> {
                    // Harvests are sorted with BushelsPerAcreDescendingComparator and keyed by
                    // field id, which must be unique among them.
                    val sorted = harvests.sortedWith(BushelsPerAcreDescendingComparator())
                    items(sorted.size, FieldHarvestKey({ (it as FieldHarvest).fieldInfo.id }, sorted), FieldHarvestContentType(FieldHarvestDefaultContentType, sorted), FieldHarvestItem(sorted))
                }
                ReportView.YEAR -> {
                    // Labels come from yearOf, the year in the load's date text or else its entry
                    // year; for four-digit years, sorting them as text matches numeric order.
                    val rows = reportRows(tickets, sheet) { yearOf(it).toString() }.sortedByDescending { it.label }
                    val card = ReportRowItemContent(rows)
                    item { BarChart(bars(rows.reversed(), primary)) }
                    items(rows.size, ItemKey({ (it as ReportRow).label }, rows), ItemContentType(DefaultContentType, rows)) { card(this, it) }
                }
                ReportView.RAIN -> {
                    val days = weather.dailyRain
                    // With figures present, the heading sums them to one decimal: days of 2.5 and
                    // 4.0 mm show "6.5 mm over 2 days".
                    if (days.isEmpty()) item { Text("No rain figures yet") }
                    else item { Text("${"%,.1f".format(Locale.CANADA, days.sumOf { it.mm })} mm over ${days.size} days", fontWeight = FontWeight.SemiBold) }
                    // The chart is added even when there are no days, and its format lambda
                    // renders values to one decimal in the Canadian locale.
                    item { BarChart(days.map { Bar(it.day, it.mm, Color(0xFF3A86C8)) }, format = { "%,.1f".format(Locale.CANADA, it) }) }
                }
            }
        }
    }
}
