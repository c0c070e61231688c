/*
 * Returns null for every item, so no key is supplied.
 */
package com.brasavia.norquayscale

object NullKeyProvider {
    operator fun invoke(item: Any?): Any? = null
}
