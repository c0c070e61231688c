package com.brasavia.norquayscale

/**
 * The things a free plan does not include, each with a title, a line of copy
 * and an icon.
 */
enum class Feature(val title: String, val blurb: String, val icon: String) {
    /**
     * Declaration order is the order entries and values() return, so any list built from them
     * shows the features in this order.
     */
    SCALE("Unlimited scanning", "Read every ticket you photograph — the free plan reads one a day.", "🎫"),
    INVOICES("Invoicing", "Pick the loads you hauled and turn them into an invoice.", "🧾"),
    BINS("Bins & contracts", "Map your whole yard, what's in each bin, contracts and farm transfers.", "🗃️"),
    FIELDS("Fields & yields", "Satellite field map, per-field yields and the cost of every pass.", "🌾"),
    WEATHER("Weather", "A farm forecast and a rain meter on every field.", "🌧️"),
    REPORTS("Reports & export", "The season by day, load, elevator, field or year — CSV and PDF.", "📊"),
    ;
}
