/*
 * Holds how many changes one sync pushed and pulled, and when.
 */
package com.brasavia.norquayscale

data class SyncResult(val pushed: Int, val pulled: Int, val at: Long)
