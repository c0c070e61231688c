/*
 * Reads BackupData from a Uri using the AppVm's Application context.
 */
package com.brasavia.norquayscale

import android.app.Application
import android.net.Uri

internal suspend fun readBackupData(vm: AppVm, uri: Uri): BackupData {
	return Backup.read(vm.getApplication<Application>(), uri)
}
