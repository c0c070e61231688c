package com.brasavia.norquayscale

/**
 * What each farm role may do: an owner runs the crew and sees the money, a manager sees the money
 * but can't manage the crew, and a driver scans loads with no money shown.
 */
object Roles {
    fun canManageCrew(role: String): Boolean = role == "owner"

    fun canSeeMoney(role: String): Boolean = role == "owner" || role == "manager"

    fun label(role: String): String = when (role) {
        "owner" -> "Owner"
        "manager" -> "Manager"
        "driver" -> "Driver"
        else -> role.replaceFirstChar { it.uppercase() }
    }
}
