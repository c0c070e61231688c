package com.brasavia.norquayscale

/** One team member. [isSelf] marks the local user. */
data class Member(val id: String, val name: String, val role: String, val lastSeen: Long, val isSelf: Boolean)
