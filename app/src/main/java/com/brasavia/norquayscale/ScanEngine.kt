package com.brasavia.norquayscale

/** How a ticket photo is read: on the phone only, or on the phone with Gemini's help. */
enum class ScanEngine(val label: String) {
    LOCAL("On the phone"),
    ASSISTED("Phone + Gemini");

    companion object {
        // A missing or unknown stored name reads as LOCAL.
        fun fromStored(name: String?): ScanEngine = entries.firstOrNull { it.name == name } ?: LOCAL
    }
}
