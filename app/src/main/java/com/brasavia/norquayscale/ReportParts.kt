/*
 * Formats report figures and lays out report cards: a row card for grouped loads, and card bodies
 * for a field's harvest and for a money line. The body builders return ColumnScope lambdas meant
 * to be passed as a Card's content, which is how ReportsScreen and MoneyLineItem use
 * MoneyLineCardContent. Bushel counts go through whole and dollar amounts through money.
 */
package com.brasavia.norquayscale

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.util.Locale

/**
 * Rounds half-up to a whole number with Canadian digit grouping, so 12345.6 becomes "12,346".
 */
internal fun whole(value: Double): String = String.format(Locale.CANADA, "%,.0f", value)

/** One report row: label, loads and bushels on the left, revenue and net on the right. */
@Composable
fun RowCard(row: ReportRow) {
    Card(Modifier.fillMaxWidth()) {
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            // Weight 1 gives the left column whatever width the right column leaves, which pushes
            // the money figures to the end.
            Column(Modifier.weight(1f)) {
                Text(row.label, fontWeight = FontWeight.SemiBold)
                Text("${row.loads} loads  ·  ${whole(row.bushels)} bu", style = MaterialTheme.typography.bodySmall)
            }
            Column(horizontalAlignment = Alignment.End) {
                Text(money(row.revenue), fontWeight = FontWeight.SemiBold)
                Text("net ${money(row.net)}", style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/** Card body for one field's harvest: loads, bushels and yield, then operation costs. */
fun FieldHarvestCardContent(fh: FieldHarvest): @Composable ColumnScope.() -> Unit = {
    Column(Modifier.padding(14.dp)) {
        Text(fh.fieldInfo.name, fontWeight = FontWeight.SemiBold)
        // Yield keeps one decimal, so 52.349 bu/ac shows as 52.3.
        Text("${fh.loads} loads  ·  ${whole(fh.bushels)} bu  ·  ${String.format(Locale.CANADA, "%,.1f", fh.bushelsPerAcre)} bu/ac")
        Text("Costs ${money(fh.opCost)}  ·  ${money(fh.costPerAcre)}/ac", style = MaterialTheme.typography.bodySmall)
    }
}

/** Card body for one money line: bushels, revenue and cost, then net and net per bushel. */
fun MoneyLineCardContent(line: MoneyLine): @Composable ColumnScope.() -> Unit = {
    Column(Modifier.padding(14.dp)) {
        Text(line.label, fontWeight = FontWeight.SemiBold)
        Text("${whole(line.bushels)} bu  ·  revenue ${money(line.revenue)}  ·  cost ${money(line.cost)}")
        Text("Net ${money(line.net)}  ·  ${money(line.netPerBushel)}/bu", style = MaterialTheme.typography.bodySmall)
    }
}
