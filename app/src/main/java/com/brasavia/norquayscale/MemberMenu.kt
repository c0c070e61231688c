/*
 * Builds the dropdown entries for one crew member, each calling the view model with the member's
 * id; while open is false the entries stay in place but are disabled.
 */
package com.brasavia.norquayscale

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Role changes and removal for one crew member, offered while the dropdown is [open]. */
@Composable
internal fun MemberMenu(vm: AppVm, member: Member, open: Boolean) {
    // Only the member's current role is filtered out, so a driver gets owner and manager, and a
    // role outside these three gets all three entries.
    listOf("owner", "manager", "driver").filter { it != member.role }.forEach { role ->
        DropdownMenuItem(text = { Text("Make ${Roles.label(role)}") }, onClick = { vm.setMemberRole(member.id, role) }, enabled = open)
    }
    DropdownMenuItem(text = { Text("Remove from farm") }, onClick = { vm.removeMember(member.id) }, enabled = open)
}

@Composable
internal fun MemberMenuIcon(member: Member) = Icon(Icons.Default.MoreVert, contentDescription = "Options for ${member.name}")
