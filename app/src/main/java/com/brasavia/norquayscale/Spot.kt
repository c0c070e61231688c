/*
 * Holds a latitude and longitude pair together with a text label.
 */
package com.brasavia.norquayscale

data class Spot(val latitude: Double, val longitude: Double, val label: String)
