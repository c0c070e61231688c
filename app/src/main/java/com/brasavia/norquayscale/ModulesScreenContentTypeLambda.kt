package com.brasavia.norquayscale

/** Content type for list items: always null. */
class ModulesScreenContentTypeLambda : (Any?) -> Nothing? {
    /**
     * Null gives every item the same content type.
     */
    public override fun invoke(it: Any?): Nothing? {
        return null
    }

    companion object {
        @JvmField
        val INSTANCE = ModulesScreenContentTypeLambda()
    }
}
