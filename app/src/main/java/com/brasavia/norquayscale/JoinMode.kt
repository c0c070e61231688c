/*
 * Declares three join modes, NONE, JOIN and CREATE, visible only within this module.
 */
package com.brasavia.norquayscale

internal enum class JoinMode { NONE, JOIN, CREATE }
