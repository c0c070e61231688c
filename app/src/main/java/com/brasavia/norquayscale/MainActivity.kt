/*
 * The Android entry activity starts billing and then sets the Compose content to NorquayApp with
 * three optional paths.
 */
package com.brasavia.norquayscale

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Start billing before the UI is set.
        Billing.start(this)
        // All three paths stay null, so NorquayApp always starts with no scan, restore or import
        // path.
        val scanPath: String? = null
        val restorePath: String? = null
        val importFieldsPath: String? = null
        setContent { NorquayApp(scanPath, restorePath, importFieldsPath) }
    }
}
