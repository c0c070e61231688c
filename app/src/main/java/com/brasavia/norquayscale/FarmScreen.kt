/*
 * Shows the farm-sharing screen, choosing between a join-or-create flow and a joined dashboard
 * from the sync state the view model publishes. Data flows one way: vm.sync feeds every panel, and
 * buttons call back into the view model (joinFarm, createFarm, syncNow, leaveFarm, loadMembers)
 * instead of changing that state directly. Short-lived UI choices such as the join mode, server
 * editing, leave confirmation and member menus live in remember state, so they reset whenever
 * their composable leaves composition. Timestamps are formatted with the same pattern and
 * Locale.CANADA in both the status row and the member list.
 */
package com.brasavia.norquayscale

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The farm screen. One screen that handles BOTH first-run (start a farm or
 * join one with a code) and the steady state afterwards (the invite codes,
 * the crew list, last sync, leave the farm).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FarmScreen(vm: AppVm, nav: NavController) {
    // Collection is tied to the lifecycle, so updates are only gathered while the screen is at
    // least started, and each new SyncUi value recomposes the whole column.
    val sync by vm.sync.collectAsStateWithLifecycle()

    Scaffold(topBar = {
        TopAppBar(
            title = { FarmBarTitle() },
            navigationIcon = { FarmNavIcon(nav) },
        )
    }) { padding ->
        Column(
            Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // When sync.joined flips after a successful join or create, JoinPanel leaves
            // composition and its typed code, names and mode are dropped; leaving the farm brings
            // up a fresh, empty JoinPanel.
            if (sync.joined) JoinedPanel(vm, sync) else JoinPanel(vm, sync)

            // The error line sits outside both panels, so a message shows under whichever panel is
            // current for as long as sync.error is non-null.
            sync.error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }

            // The server can only be changed while not joined.
            if (!sync.joined) {
                Divider()
                ServerField()
            }
        }
    }
}

/** The sync server URL, behind a button until tapped. */
@Composable
private fun ServerField() {
    val ctx = LocalContext.current
    var editing by remember { mutableStateOf(false) }
    // The stored URL is read once, when ServerField first enters composition; later changes to the
    // preference are not picked up while it stays composed.
    var url by remember { mutableStateOf(Prefs.syncUrl(ctx)) }

    if (!editing) {
        TextButton(onClick = { editing = true }) { ServerEditLabel() }
        // Returning early from the composable leaves only the button on screen until it is tapped.
        return
    }
    OutlinedTextField(
        url, { url = it }, label = { ServerUrlLabel() }, singleLine = true, modifier = Modifier.fillMaxWidth()
    )
    Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(8.dp)) {
        OutlinedButton(onClick = { editing = false }, modifier = Modifier.weight(1f)) { CancelLabel() }
        // Save persists the text exactly as typed through Prefs.setSyncUrl, then collapses back to
        // the button; Cancel only collapses.
        Button(onClick = { Prefs.setSyncUrl(ctx, url); editing = false }, modifier = Modifier.weight(1f)) { SaveLabel() }
    }
}

/** Joined state: status, the per-role invite codes (owner only), members, sync now, leave. */
@Composable
private fun JoinedPanel(vm: AppVm, sync: SyncUi) {
    // Status block: your farm, your own role.
    Card {
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // A blank farm name falls back to a generic title instead of an empty heading.
            Text(sync.farmName.ifBlank { "Your farm" }, style = MaterialTheme.typography.titleLarge)
            Text("You're on this farm as ${Roles.label(sync.role)}", style = MaterialTheme.typography.bodyMedium)
        }
    }

    // One code per role. Only an owner ever sees this block; everyone else is
    // told what their own role can do instead.
    if (sync.isOwner && sync.codes.isNotEmpty()) {
        Text("Invite the crew", style = MaterialTheme.typography.titleMedium)
        Text(
            "Read the right code to each person — it decides what they can see. " +
                "A Driver scans loads and sees the bins but never the money.",
            style = MaterialTheme.typography.bodySmall
        )
        // The map keys are the lowercase role ids; a missing or blank entry is skipped inside
        // InviteCode, so an owner whose map lacks "manager" simply sees two rows.
        InviteCode("Driver", "scans loads · sees bins & fields · no money", sync.codes["driver"])
        InviteCode("Manager", "everything money, but can't manage the crew", sync.codes["manager"])
        InviteCode("Owner", "full control — only for another owner", sync.codes["owner"])
    } else if (!sync.isOwner) {
        // Non-owners get one of two texts: the role "driver" gets the driver text, and any other
        // non-owner role gets the second one. An owner with an empty codes map sees neither block.
        Card {
            Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    if (sync.role == "driver")
                        "You scan loads and see the bins and fields. The money side stays with the owner."
                    else
                        "You can see and run everything except managing the crew and billing.",
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
    }

    // Gating on isOwner also means MembersSection, and so its loadMembers call, never runs for
    // drivers or managers.
    if (sync.isOwner) {
        Divider()
        MembersSection(vm)
    }

    Divider()
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text("Last synced", fontWeight = FontWeight.SemiBold)
            // Zero marks "never synced". Any other value is taken as epoch milliseconds and
            // rendered as a short month, day and 12-hour clock time.
            val stamp = if (sync.lastSynced == 0L) "Not yet"
            else SimpleDateFormat("MMM d, h:mm a", Locale.CANADA).format(Date(sync.lastSynced))
            Text(stamp, style = MaterialTheme.typography.bodySmall)
        }
        if (sync.busy) CircularProgressIndicator(Modifier.padding(end = 12.dp))
        // Disabling while busy stops a second sync request from being started on top of one
        // already running.
        Button(onClick = { vm.syncNow() }, enabled = !sync.busy) { SyncNowLabel() }
    }

    Divider()
    var leaving by remember { mutableStateOf(false) }
    if (!leaving) {
        OutlinedButton(onClick = { leaving = true }, modifier = Modifier.fillMaxWidth()) { LeaveFarmPromptLabel() }
    } else {
        Text(
            "Leave the farm? This phone keeps its own records but stops sharing. You can re-join with the code.",
            style = MaterialTheme.typography.bodySmall
        )
        Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = { leaving = false }, modifier = Modifier.weight(1f)) { KeepFarmLabel() }
            // The flag is reset straight away, so if the panel stays on screen the button returns
            // to its unconfirmed state.
            Button(onClick = { vm.leaveFarm(); leaving = false }, modifier = Modifier.weight(1f)) { ConfirmLeaveLabel() }
        }
    }
}

/** The farm's member list, shown to owners only. */
@Composable
private fun MembersSection(vm: AppVm) {
    val members by vm.members.collectAsStateWithLifecycle()
    // Keyed on Unit, the load runs once each time the section enters composition, not on every
    // recomposition, so the list refreshes when an owner comes back to the screen.
    LaunchedEffect(Unit) { vm.loadMembers() }

    Text("Crew (${members.size})", style = MaterialTheme.typography.titleMedium)
    // An empty list shows the hint, and the forEach below then draws no rows.
    if (members.isEmpty()) {
        Text(
            "Nobody's joined yet. Read a code above to a crew member — the same code works for everyone in that role.",
            style = MaterialTheme.typography.bodySmall
        )
    }
    members.forEach { MemberRow(vm, it) }
}

@Composable
private fun MemberRow(vm: AppVm, member: Member) {
    // Each row keeps its own menu flag, so opening one member's menu does not affect another row.
    var menu by remember { mutableStateOf(false) }
    Card {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(Modifier.weight(1f)) {
                Text(
                    member.name.ifBlank { "—" } + if (member.isSelf) "  (you)" else "",
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleMedium
                )
                Text(
                    "${Roles.label(member.role)}  ·  ${lastSeen(member.lastSeen)}",
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // No menu on your own row.
            if (!member.isSelf) {
                // The Box gives the dropdown its anchor, so the menu opens at this row's icon
                // button and not somewhere else on the card.
                Box {
                    IconButton(onClick = { menu = true }) { MemberMenuIcon(member) }
                    // Dismissing the menu, by tapping outside or pressing back, clears the flag;
                    // the current flag is also passed to MemberMenu.
                    DropdownMenu(menu, { menu = false }) { MemberMenu(vm, member, menu) }
                }
            }
        }
    }
}

/** When the member last synced, or "not synced yet". */
private fun lastSeen(ms: Long): String = if (ms <= 0L) "not synced yet"
else "synced " + SimpleDateFormat("MMM d, h:mm a", Locale.CANADA).format(Date(ms))

/** One role's invite code — tap to copy. */
@Composable
private fun InviteCode(role: String, blurb: String, code: String?) {
    // isNullOrBlank lets the compiler treat code as a non-null String below; a null or blank code
    // draws nothing for this role.
    if (code.isNullOrBlank()) return
    val ctx = LocalContext.current
    val clipboard = LocalClipboardManager.current
    Card {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(Modifier.weight(1f)) {
                Text(role, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
                Text(blurb, style = MaterialTheme.typography.bodySmall)
            }
            Text(
                code,
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold,
                letterSpacing = 2.sp,
            )
            // The copied text is the bare code string, and the toast names the role so the owner
            // can tell which of the codes was copied.
            TextButton(onClick = {
                clipboard.setText(AnnotatedString(code))
                Toast.makeText(ctx, "$role code copied", Toast.LENGTH_SHORT).show()
            }) { CopyCodeLabel() }
        }
    }
}

/** Not joined: join an existing farm with a code, or start a new one. */
@Composable
private fun JoinPanel(vm: AppVm, ui: SyncUi) {
    // These fields are remembered outside the mode switch, so text survives Back and a change of
    // branch; yourName is shared, and a name typed in the join form reappears in the create form.
    var code by remember { mutableStateOf("") }
    var farmName by remember { mutableStateOf("") }
    var yourName by remember { mutableStateOf("") }
    // NONE = neither branch chosen yet, so the first screen is just a choice.
    var mode by remember { mutableStateOf(JoinMode.NONE) }

    Text(
        "Sharing puts every phone on the crew on the same records — a load one person scans shows up for everyone within the minute.",
        style = MaterialTheme.typography.bodyMedium
    )

    // Each branch replaces the whole form, and Back returns to NONE without clearing what was
    // typed.
    when (mode) {
        JoinMode.NONE -> {
            Button(onClick = { mode = JoinMode.JOIN }, modifier = Modifier.fillMaxWidth(), enabled = !ui.busy) { JoinFarmLabel() }
            OutlinedButton(onClick = { mode = JoinMode.CREATE }, modifier = Modifier.fillMaxWidth(), enabled = !ui.busy) { CreateFarmLabel() }
        }
        JoinMode.JOIN -> {
            // Input is upper-cased with Locale.ROOT so the device language cannot change the
            // casing, then cut to six characters; pasting "ab12cd9" yields "AB12CD".
            OutlinedTextField(
                code, { code = it.uppercase(Locale.ROOT).take(6) }, label = { JoinCodeLabel() },
                singleLine = true, modifier = Modifier.fillMaxWidth(),
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters),
            )
            OutlinedTextField(
                yourName, { yourName = it }, label = { JoinNameLabel() }, placeholder = { JoinNameHint() },
                singleLine = true, modifier = Modifier.fillMaxWidth(),
            )
            Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = { mode = JoinMode.NONE }, modifier = Modifier.weight(1f)) { BackLabel() }
                // The completion callback ignores its argument, so this screen learns the outcome
                // only through sync, via busy, error and joined. The button needs exactly six code
                // characters and a non-blank name.
                Button(
                    onClick = { vm.joinFarm(code, yourName) { _ -> } },
                    enabled = code.length == 6 && yourName.isNotBlank() && !ui.busy,
                    modifier = Modifier.weight(1f)
                ) { JoinLabel() }
            }
        }
        JoinMode.CREATE -> {
            OutlinedTextField(
                farmName, { farmName = it }, label = { FarmNameLabel() }, singleLine = true, modifier = Modifier.fillMaxWidth()
            )
            OutlinedTextField(
                yourName, { yourName = it }, label = { OwnerNameLabel() }, placeholder = { OwnerNameHint() },
                singleLine = true, modifier = Modifier.fillMaxWidth(),
            )
            Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = { mode = JoinMode.NONE }, modifier = Modifier.weight(1f)) { BackLabel() }
                // Like join, the result reaches the screen only through sync state; both the farm
                // name and the owner name must be non-blank.
                Button(
                    onClick = { vm.createFarm(farmName, yourName) { _ -> } },
                    enabled = farmName.isNotBlank() && yourName.isNotBlank() && !ui.busy,
                    modifier = Modifier.weight(1f)
                ) { CreateLabel() }
            }
        }
    }

    // Spinner under the chosen form while a request runs.
    if (ui.busy) Row(Modifier.fillMaxWidth(), Arrangement.Center) { CircularProgressIndicator() }

    // This billing note is static and shows in every mode, including while a request is running.
    Text(
        "One subscription covers the whole farm. Whoever starts the farm subscribes; everyone who joins with a code is unlocked for free.",
        style = MaterialTheme.typography.bodySmall,
        textAlign = TextAlign.Start,
    )
}
