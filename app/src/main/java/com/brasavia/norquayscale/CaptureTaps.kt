package com.brasavia.norquayscale

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Adds a boundary corner for every tap, converting the tapped canvas
 * position to a map coordinate using the current canvas size.
 */
internal suspend fun PointerInputScope.captureTaps(
    points: SnapshotStateList<Pair<Double, Double>>,
    view: MapView,
    canvasWState: MutableState<Float>,
    canvasHState: MutableState<Float>,
) {
    // Size is read from the states when each tap lands, so later resizes apply; every tap appends,
    // including repeats at the same spot.
    detectTapGestures(
        onTap = { offset ->
            points.add(
                view.toCoord(
                    offset,
                    canvasWState.value,
                    canvasHState.value,
                ),
            )
        },
    )
}
