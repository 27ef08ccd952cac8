package com.syremex.noteplanner.ui

/**
 * Platform features that are not available everywhere; switched on here in one place,
 * one flag each.
 */
object PlatformFeatures {
    /** Voice input. */
    const val voiceInput = false

    /** Automatic device calendar. */
    const val deviceCalendar = false
}
