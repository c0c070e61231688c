package com.brasavia.norquayscale

import androidx.compose.runtime.MutableState

/** Replaces the state's value with [transform] applied to the current one. */
internal fun <T> MutableState<T>.update(transform: (T) -> T) {
    value = transform(value)
}
