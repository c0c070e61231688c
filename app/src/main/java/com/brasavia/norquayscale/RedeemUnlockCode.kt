package com.brasavia.norquayscale

import android.content.Context
import androidx.compose.runtime.MutableState

/** Checks [code] with the licence server and reports the outcome through the card's states. */
internal suspend fun redeemUnlockCode(
    ctx: Context,
    code: MutableState<String>,
    failed: MutableState<Boolean>,
    message: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    val result = Billing.redeem(ctx, code.value)
    failed.value = result is Billing.RedeemResult.Failure
    message.value = if (result is Billing.RedeemResult.Failure) result.message else "Unlocked — thanks!"
    busy.value = false
}
