/*
 * Edits the ticket's field name with merged suggestions.
 */
package com.brasavia.norquayscale

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun FieldNameItem(
    current: Ticket,
    vm: AppVm,
    ticketState: MutableState<Ticket>,
) {
    // Known field names lead; distinct keeps first occurrences, so 8 names plus 5 suggestions
    // sharing 2 yield 11, trimmed to 10.
    val suggestions = (vm.fieldNames() + vm.suggestions { it.fieldName })
        .distinct()
        .take(10)
    SuggestField(
        label = "Field the grain came off",
        value = current.fieldName,
        suggestions = suggestions,
        onValueChange = { v -> ticketState.update { it.copy(fieldName = v) } },
    )
}
