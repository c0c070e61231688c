/*
 * Renders a card that shows either an unlocked confirmation or an unlock-code form, chosen by the
 * subscribed state. The caller supplies the coroutine scope, the context and the shared mutable
 * states, and this class only reads and writes them. invoke draws the card and CardContent fills
 * it. Typing updates code, and the button sets busy, clears message, then launches
 * redeemUnlockCode with code, failed, message and busy. The form reads message and failed back, so
 * values placed in them show on recomposition.
 */
package com.brasavia.norquayscale

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The caller owns every state here, so changes made by this class or by the redeem call are seen
 * by anything else reading the same state objects.
 */
internal class ModulesScreenItemContent(
    private val scope: CoroutineScope,
    private val context: Context,
    private val subscribed: State<Boolean>,
    private val code: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val message: MutableState<String?>,
    private val failed: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // The container color follows subscribed: primaryContainer once unlocked,
        // secondaryContainer on the free plan.
        Card(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(
                containerColor = if (subscribed.value) MaterialTheme.colorScheme.primaryContainer
                else MaterialTheme.colorScheme.secondaryContainer
            ),
        ) {
            CardContent()
        }
    }

    @Composable
    private fun CardContent() {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            if (subscribed.value) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.CheckCircle, contentDescription = null)
                    Spacer(Modifier.width(8.dp))
                    Text(
                        "Unlocked — everything's on",
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.titleMedium,
                    )
                }
                Text(
                    "Thanks for supporting Binwise. The whole app is open on this phone.",
                    style = MaterialTheme.typography.bodyMedium,
                )
            } else {
                Text(
                    "The free plan gives you one scan a day and one bin.",
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleLarge,
                )
                Text(
                    "Have an unlock code? Enter it to open the whole app — unlimited scans and bins, fields, invoicing, weather and reports.",
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Input is uppercased with Locale.ROOT so the stored code does not depend on
                // device language; typing "ab12" stores "AB12".
                OutlinedTextField(
                    value = code.value,
                    onValueChange = { code.value = it.uppercase(Locale.ROOT) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Unlock code") },
                    placeholder = { Text("Enter your code") },
                    singleLine = true,
                )
                // busy is set before the coroutine starts, so the button turns disabled on the
                // next recomposition. Clearing message removes the previous result while the new
                // check runs.
                Button(
                    onClick = {
                        busy.value = true
                        message.value = null
                        scope.launch {
                            // The same state objects are passed on, so the redeem call can clear
                            // busy and set message and failed for this card to show.
                            redeemUnlockCode(context, code, failed, message, busy)
                        }
                    },
                    modifier = Modifier.fillMaxWidth().height(50.dp),
                    enabled = !busy.value && code.value.isNotBlank(),
                ) {
                    Text(if (busy.value) "Checking…" else "Unlock")
                }
                // A null message shows no line. Otherwise failed picks the error color and a
                // success uses primary.
                message.value?.let {
                    Text(
                        it,
                        color = if (failed.value) MaterialTheme.colorScheme.error
                        else MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                Text(
                    "No code yet? Get the full version at binwise.example.",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
