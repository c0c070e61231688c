package com.brasavia.norquayscale

import android.content.Context

/** Drops the farm's shared records and the sync bookkeeping from this phone; history is kept. */
object MembershipRemoval {
    suspend fun clearFarmLocalData(ctx: Context) {
        val db = AppDb.get(ctx)
        db.tickets().clear()
        db.transfers().clear()
        db.contracts().clear()
        db.bins().clear()
        db.rates().clearRates()
        db.rates().clearCosts()
        db.fields().clear()
        db.fieldOps().clear()
        db.elevators().clear()
        db.invoices().clear()
        db.syncState().clear()
    }
}

suspend fun clearLocalFarm(ctx: Context) = MembershipRemoval.clearFarmLocalData(ctx)
