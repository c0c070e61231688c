package com.brasavia.norquayscale

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import java.io.File

/** The screens the menu reaches, by route and title. */
private val SCREENS = listOf(
    "fields" to "Fields", "elevators" to "Elevators", "rates" to "Rates & costs", "farm" to "Farm crew",
)

/**
 * The app's root: one view model and one NavHost. A non-null path starts a scan of that photo, a
 * restore of that backup or an import of that fields file.
 */
@Composable
fun NorquayApp(scanPath: String?, restorePath: String?, importFieldsPath: String?) {
    val vm: AppVm = viewModel()
    val nav = rememberNavController()
    LaunchedEffect(Unit) {
        scanPath?.let { vm.scanAndSave(File(it)) { id -> nav.navigate("ticket/$id") } }
        restorePath?.let { vm.restore(Uri.fromFile(File(it))) }
        importFieldsPath?.let { vm.importFields(Uri.fromFile(File(it))) }
    }
    MaterialTheme {
        Surface(Modifier.fillMaxSize()) {
            NavHost(nav, startDestination = "home") {
                composable("home") { HomeMenu(nav) }
                composable("fields") { FieldsScreen(vm, nav) }
                composable("elevators") { ElevatorsScreen(vm, nav) }
                composable("rates") { RatesScreen(vm, nav) }
                composable("farm") { FarmScreen(vm, nav) }
                composable("field/{id}") { BoundaryEditorScreen(vm, it.arguments?.getString("id")!!.toLong(), nav) }
            }
        }
    }
}

/** One button per top-level screen. */
@Composable
fun HomeMenu(nav: NavController) {
    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Norquay Scale", style = MaterialTheme.typography.headlineSmall)
        SCREENS.forEach { (route, title) ->
            OutlinedButton(onClick = { nav.navigate(route) }, modifier = Modifier.fillMaxWidth()) { Text(title) }
        }
    }
}
