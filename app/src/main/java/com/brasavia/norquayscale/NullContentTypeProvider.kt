/*
 * Returns null for every item, so no content type is supplied.
 */
package com.brasavia.norquayscale

object NullContentTypeProvider {
    operator fun invoke(item: Any?): Any? = null
}
