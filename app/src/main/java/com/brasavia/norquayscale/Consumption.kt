package com.brasavia.norquayscale

/** How vehicle fuel consumption is expressed. */
enum class Consumption(val label: String, val hint: String) {
    /**
     * label is the short unit text shown; hint spells out what it measures.
     */
    LITRES_PER_100KM("L/100 km", "Litres burned every hundred kilometres"),
    MPG_IMPERIAL("mpg", "Miles per imperial gallon")
}
