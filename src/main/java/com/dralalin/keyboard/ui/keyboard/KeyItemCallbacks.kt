package com.dralalin.keyboard.ui.keyboard

import androidx.compose.runtime.MutableState

// No-op default callbacks used by KeyItem.
internal fun keyItemTextCallback(it: String) {}

internal fun keyItemCodeCallback(it: Int) {}

internal fun keyItemActionCallback() {}

internal fun keyItemSecondActionCallback() {}

internal fun keyItemFloatCallback(it: Float) {}

internal fun keyItemSecondFloatCallback(it: Float) {}

internal fun incrementKeyCounter() {
    PerfCounters.keys++
}

// Debug-only hook run after each recomposition of a key.
internal fun onDebugRecompose() = incrementKeyCounter()

// Accessors for the state values held by KeyItem.
private var MutableState<Boolean>.showPopup: Boolean
    get() = value
    set(newValue) {
        value = newValue
    }

/**
 * Reads and writes the same value as showPopup, so each flag needs its own MutableState or they
 * overwrite each other.
 */
private var MutableState<Boolean>.suppressNextClick: Boolean
    get() = value
    set(newValue) {
        value = newValue
    }

internal var MutableState<Boolean>.touchDown: Boolean
    get() = value
    set(newValue) {
        value = newValue
    }

/**
 * Each assignment writes MutableState.value, so Compose readers recompose on every change.
 */
internal var MutableState<Float>.horizontalDragTotal: Float
    get() = value
    set(newValue) {
        value = newValue
    }
