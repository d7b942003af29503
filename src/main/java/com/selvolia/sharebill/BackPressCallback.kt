package com.selvolia.sharebill

import androidx.activity.OnBackPressedCallback

/**
 * Enabled from construction, so back never closes the activity.
 */
class BackPressCallback : OnBackPressedCallback(true) {
    override fun handleOnBackPressed() {
        // Do nothing: back press is fully blocked
    }
}
