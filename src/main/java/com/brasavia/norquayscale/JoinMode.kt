package com.brasavia.norquayscale

/**
 * File-private, so only code in this file can refer to it.
 */
private enum class JoinMode { NONE, JOIN, CREATE }
