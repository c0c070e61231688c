/*
 * Returns a copy of the fuel sheet in which only the elevator list is replaced.
 */
package com.brasavia.norquayscale

class FuelSheetUpdate {
    fun withElevators(elevators: List<Elevator>, sheet: FuelSheet): FuelSheet {
        return sheet.copy(elevators = elevators)
    }
}
