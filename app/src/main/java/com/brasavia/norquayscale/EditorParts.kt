package com.brasavia.norquayscale

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.util.Locale

internal fun onContractChanged(vm: AppVm): (Contract) -> Unit = { vm.saveContract(it) }
internal fun onContractRemoved(vm: AppVm): (Contract) -> Unit = { vm.deleteContract(it) }
internal fun onTransferChanged(vm: AppVm): (Transfer) -> Unit = { vm.saveTransfer(it) }
internal fun onTransferRemoved(vm: AppVm): (Transfer) -> Unit = { vm.deleteTransfer(it) }

// Zero shows as a blank field; 25.0 shows as "25".
internal fun numberText(value: Double): String =
    if (value == 0.0) "" else String.format(Locale.CANADA, "%.4f", value).trimEnd('0').trimEnd('.')

// Commas and spaces are dropped; blank or unreadable text counts as 0.
internal fun numberOf(text: String): Double = text.replace(",", "").trim().toDoubleOrNull() ?: 0.0

@Composable
private fun EditorField(value: String, label: String, modifier: Modifier, number: Boolean = false, onValue: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = onValue,
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = if (number) KeyboardOptions(keyboardType = KeyboardType.Decimal) else KeyboardOptions.Default,
        modifier = modifier,
    )
}

/**
 * One contract's fields. The texts are kept per contract id, and every edit sends the whole
 * contract as typed so far, so quick edits to two fields don't undo each other.
 */
@Composable
fun ContractEditor(contract: Contract, onChange: (Contract) -> Unit, onRemove: (Contract) -> Unit, seesMoney: Boolean) {
    var contractor by remember(contract.id) { mutableStateOf(contract.contractor) }
    var bushels by remember(contract.id) { mutableStateOf(numberText(contract.bushels)) }
    var price by remember(contract.id) { mutableStateOf(numberText(contract.pricePerBushel)) }
    var notes by remember(contract.id) { mutableStateOf(contract.notes) }
    fun send(delivered: Boolean = contract.delivered) = onChange(
        contract.copy(contractor = contractor, bushels = numberOf(bushels), pricePerBushel = numberOf(price), delivered = delivered, notes = notes)
    )
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                EditorField(contractor, "Contractor", Modifier.weight(1f)) { contractor = it; send() }
                IconButton(onClick = { onRemove(contract) }) { Icon(Icons.Default.Delete, contentDescription = "Remove contract") }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                EditorField(bushels, "Bushels", Modifier.weight(1f), number = true) { bushels = it; send() }
                if (seesMoney) EditorField(price, "Price / bu", Modifier.weight(1f), number = true) { price = it; send() }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = contract.delivered, onCheckedChange = { send(delivered = it) })
                Text("Delivered")
            }
            EditorField(notes, "Notes", Modifier.fillMaxWidth()) { notes = it; send() }
        }
    }
}

/** One transfer's fields, kept and sent whole the same way as [ContractEditor]. */
@Composable
fun TransferEditor(transfer: Transfer, onChange: (Transfer) -> Unit, onRemove: (Transfer) -> Unit) {
    var destination by remember(transfer.id) { mutableStateOf(transfer.destination) }
    var bushels by remember(transfer.id) { mutableStateOf(numberText(transfer.bushels)) }
    var date by remember(transfer.id) { mutableStateOf(transfer.dateText) }
    var notes by remember(transfer.id) { mutableStateOf(transfer.notes) }
    fun send() = onChange(transfer.copy(destination = destination, bushels = numberOf(bushels), dateText = date, notes = notes))
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                EditorField(destination, "Destination", Modifier.weight(1f)) { destination = it; send() }
                IconButton(onClick = { onRemove(transfer) }) { Icon(Icons.Default.Delete, contentDescription = "Remove transfer") }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                EditorField(bushels, "Bushels", Modifier.weight(1f), number = true) { bushels = it; send() }
                EditorField(date, "Date", Modifier.weight(1f)) { date = it; send() }
            }
            EditorField(notes, "Notes", Modifier.fillMaxWidth()) { notes = it; send() }
        }
    }
}
