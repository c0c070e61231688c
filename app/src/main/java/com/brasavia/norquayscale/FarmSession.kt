package com.brasavia.norquayscale

/**
 * Who is using the app, and which farm.
 */
data class FarmSession(
    val farmId: String,
    val name: String,
    val role: String,
    val token: String,
    val subscribed: Boolean = false,
    val codes: Map<String, String> = emptyMap(),
)
