package com.brasavia.norquayscale

class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) {
    /**
     * Like the key lookup, but contentType may return null for an element.
     */
    operator fun invoke(index: Int): Any? = contentType(items[index])
}
