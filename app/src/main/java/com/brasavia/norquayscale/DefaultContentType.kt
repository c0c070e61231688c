package com.brasavia.norquayscale

/** Default content type: every item gets null. */
object DefaultContentType : (Any?) -> Any? {
    /**
     * Returning null for every item puts all items in one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
