package com.brasavia.norquayscale

/**
 * Sort key: whether the value is non-empty, so empty values (`false`) sort first.
 */
object NonEmptySortKey : (String) -> Comparable<*> {
    /**
     * Boolean orders false before true, so "" sorts ahead of "a".
     */
    override fun invoke(name: String): Comparable<*> = name.length > 0
}
