/*
 * Reads nine lists one after another through the view model's DAOs, with rates and their costs as
 * two separate reads from one DAO. It bundles them into a single BackupData and returns the file
 * that Backup.write produces.
 */
package com.brasavia.norquayscale

import java.io.File

class BackupWriter(private val vm: AppVm) {
    suspend fun run(): File {
        val tickets = vm.ticketDao.list()
        val bins = vm.binDao.list()
        val contracts = vm.contractDao.list()
        val transfers = vm.transferDao.list()
        val rates = vm.rateDao.listRates()
        val rateCosts = vm.rateDao.listCosts()
        val fields = vm.fieldDao.list()
        val fieldOps = vm.fieldOpDao.list()
        val invoices = vm.invoiceDao.list()
        return Backup.write(
            vm.getApplication(),
            BackupData(tickets, bins, contracts, transfers, rates, rateCosts, fields, fieldOps, invoices)
        )
    }
}
