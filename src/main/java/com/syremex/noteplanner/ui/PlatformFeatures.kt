package com.syremex.noteplanner.ui

/**
 * Plattform-Funktionen, die nicht überall verfügbar sind; hier zentral
 * über je ein Flag freigeschaltet.
 */
object PlatformFeatures {
    /** Spracheingabe. */
    const val voiceInput = false

    /** Automatischer Geraete-Kalender. */
    const val deviceCalendar = false
}
