/*
 * Keeps app settings in a private SharedPreferences file named "settings" and exposes each one as
 * a typed holder whose StateFlow lets observers react to changes. Each holder reads its stored
 * value once, caches it in a MutableStateFlow, and on assignment writes to disk before publishing
 * the new value. Reads always come from the flow rather than the file, so changes made to the file
 * by other code are not seen by a holder. All access goes through the companion's get, which
 * lazily builds one shared instance.
 */
package com.syremex.noteplanner.data

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Tiny SharedPreferences-backed reactive settings (theme, ink, note behaviour). */
@Suppress("unused")
class Prefs private constructor(private val sp: SharedPreferences) {

    /**
     * Inner class, so it reaches the enclosing sp; default applies whenever the key has never been
     * stored.
     */
    inner class IntPref(private val key: String, private val default: Int) {
        /**
         * Loaded from disk once, at construction; because holders are property initializers, every
         * setting is read when Prefs is first created.
         */
        private val flow = MutableStateFlow(sp.getInt(key, default))
        val state: StateFlow<Int> = flow.asStateFlow()
        /**
         * The setter calls apply(), which returns without waiting for the disk write, then updates
         * the flow; assigning an equal value emits nothing new, since StateFlow skips equal
         * values.
         */
        var value: Int
            get() = flow.value
            set(v) { sp.edit().putInt(key, v).apply(); flow.value = v }
    }

    /**
     * Same read-once, write-then-publish pattern as IntPref, for booleans.
     */
    inner class BoolPref(private val key: String, private val default: Boolean) {
        private val flow = MutableStateFlow(sp.getBoolean(key, default))
        val state: StateFlow<Boolean> = flow.asStateFlow()
        var value: Boolean
            get() = flow.value
            set(v) { sp.edit().putBoolean(key, v).apply(); flow.value = v }
    }

    inner class StringPref(private val key: String, private val default: String) {
        /**
         * getString is nullable by its platform signature, so the elvis falls back to default and
         * keeps the flow non-null.
         */
        private val flow = MutableStateFlow(sp.getString(key, default) ?: default)
        val state: StateFlow<String> = flow.asStateFlow()
        var value: String
            get() = flow.value
            set(v) { sp.edit().putString(key, v).apply(); flow.value = v }
    }

    /** App appearance mode. */
    val appearance = IntPref("appearance", 0)
    /** Accent color choice index. */
    val accent = IntPref("accentChoice", 0)
    /** Paper surface material. */
    val surface = IntPref("surface", 0)
    /** Custom ink stroke-widget colors. Empty = none saved. */
    val customInkColors = StringPref("customInkColors", "")
    /** Last ink color used. Empty = none. */
    val lastInk = StringPref("lastInk", "")
    /** Canvas positions of notes. */
    val notePositions = StringPref("notePositions", "")
    /** Active launcher icon key. */
    val appIcon = StringPref("appIcon", "default")
    /** Update version the user skipped (no skip = empty). */
    val skippedUpdate = StringPref("skippedUpdate", "")
    /** Note writing font. */
    val noteFont = IntPref("noteFont", 0)
    /** Note writing size. */
    val noteFontSize = IntPref("noteFontSize", 1)
    /** Note writing line spacing. */
    val noteLineSpacing = IntPref("noteLineSpacing", 1)
    /** First day of week. */
    val firstWeekday = IntPref("firstWeekday", 1)
    /** Default length (min) for a new timed event. */
    val defaultEventMinutes = IntPref("defaultEventMinutes", 60)
    /** Default priority for new tasks. */
    val defaultPriority = IntPref("defaultPriority", 0)
    /** Default "remind me" offset in minutes; -1 = no reminder. */
    val defaultRemindMinutes = IntPref("defaultRemindMinutes", -1)
    /** Tasks tab: show completed (done) tasks. */
    val showCompleted = BoolPref("showCompletedTasks", true)
    /** Tasks sort order. */
    val taskSort = IntPref("taskSort", 0)
    /** Pomodoro durations (minutes). */
    val focusMinutes = IntPref("focusMinutes", 25)
    /**
     * Short and long break lengths in minutes; 5 and 15 until changed.
     */
    val breakMinutes = IntPref("breakMinutes", 5)
    val longBreakMinutes = IntPref("longBreakMinutes", 15)
    /** Daily focus goal. */
    val dailyFocusGoal = IntPref("dailyFocusGoal", 8)
    /** Whether to show the device calendar's events. */
    val showDeviceCalendar = BoolPref("showDeviceCalendar", true)
    /** One-time flag: has the first-launch sample data been inserted? */
    val didInsertSampleData = BoolPref("didInsertSampleData", false)
    /** Speak reminders aloud. */
    val spokenReminders = BoolPref("spokenReminders", true)
    /** Ask to confirm before a voice command creates/changes anything. */
    val voiceConfirm = BoolPref("voiceConfirm", true)
    /** Daily briefing at a set time. */
    val briefingEnabled = BoolPref("briefingEnabled", false)
    /**
     * Briefing time is stored as two separate ints; defaults give hour 7, minute 30.
     */
    val briefingHour = IntPref("briefingHour", 7)
    val briefingMinute = IntPref("briefingMinute", 30)

    companion object {
        @Volatile
        private var instance: Prefs? = null

        // Double-checked locking: the volatile field makes a published instance visible to all
        // threads, and the second null check inside synchronized stops two racing callers from
        // both constructing one.
        fun get(context: Context): Prefs = instance ?: synchronized(this) {
            // The application context is used so this long-lived singleton does not keep a
            // shorter-lived Context alive.
            instance ?: Prefs(context.applicationContext.getSharedPreferences("settings", Context.MODE_PRIVATE)).also { instance = it }
        }
    }
}
