/*
 * Reads fields from the given Uri through FieldImport, with the view model's application as the
 * context.
 */
package com.brasavia.norquayscale

import android.net.Uri

class IncomingFields(private val vm: AppVm, private val uri: Uri) {
    fun read(): List<Field> {
        return FieldImport.read(vm.getApplication(), uri)
    }
}
