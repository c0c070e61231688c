/*
 * Orders field harvests from highest to lowest bushels per acre.
 */
package com.brasavia.norquayscale


class BushelsPerAcreDescendingComparator : Comparator<FieldHarvest> {
    override fun compare(a: FieldHarvest, b: FieldHarvest): Int {
        // Passing b before a reverses the natural ascending order.
        return compareValues(b.bushelsPerAcre, a.bushelsPerAcre)
    }
}
