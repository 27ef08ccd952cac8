/*
 * Keeps an in-memory map of pending notifications keyed by id and fires them from one background
 * daemon thread. That thread polls every 5 seconds, starting 3 seconds after first use. Each due
 * entry is removed and then shown through DesktopTray, unless it is more than an hour late.
 * Reminder-channel entries may also be spoken aloud. schedule must run before anything can fire,
 * because tick uses the context that schedule last stored. Pending entries live only in memory.
 */
package com.syremex.noteplanner.notify

import android.content.Context
import com.syremex.noteplanner.data.Prefs
import com.syremex.noteplanner.desktop.DesktopTray
import com.syremex.noteplanner.voice.Speaker
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

object Notifier {
    const val CHANNEL_REMINDERS = "reminders"
    const val CHANNEL_FOCUS = "focus"
    const val CHANNEL_BRIEFING = "briefing"
    const val CHANNEL_SPOKEN = "spoken"

    private class Pending(val atMs: Long, val title: String, val body: String, val channel: String)
    private val pending = ConcurrentHashMap<String, Pending>()
    /**
     * One hour. An entry found due more than this long after its time is dropped without showing,
     * for example after the machine sleeps through it.
     */
    private const val LATE_LIMIT_MS = 60 * 60_000L
    private val timer = Executors.newSingleThreadScheduledExecutor {
        Thread(it, "notifier").apply { isDaemon = true }
    }
    /**
     * Set by every schedule call; until one happens, tick finds no context and fires nothing.
     */
    private var appContext: Context? = null

    init {
        // runCatching keeps one failing tick from throwing out of the task, which would stop
        // scheduleWithFixedDelay from running it again.
        timer.scheduleWithFixedDelay({ runCatching { tick() } }, 3, 5, TimeUnit.SECONDS)
    }

    fun createChannels(context: Context) {}
    fun canPost(context: Context): Boolean = true

    fun canScheduleExact(context: Context): Boolean = true

    fun schedule(context: Context, id: String, atMs: Long, title: String, body: String, channel: String = CHANNEL_REMINDERS) {
        appContext = context
        // A time at or before now also removes any earlier entry with this id, so rescheduling
        // into the past acts as a cancel.
        if (atMs <= System.currentTimeMillis()) { pending.remove(id); return }
        // Reusing an id replaces its earlier entry.
        pending[id] = Pending(atMs, title, body, channel)
    }

    fun cancel(context: Context, id: String) { pending.remove(id) }

    private fun tick() {
        val now = System.currentTimeMillis()
        // Removing entries while iterating is allowed here, because ConcurrentHashMap iterators
        // are weakly consistent.
        for ((id, p) in pending) {
            if (p.atMs <= now) {
                pending.remove(id)
                if (now - p.atMs <= LATE_LIMIT_MS) appContext?.let { fire(it, id, p.title, p.body, p.channel) }
            }
        }
    }

    fun show(context: Context, id: String, title: String, body: String, channel: String = CHANNEL_REMINDERS, openExtra: String? = null) {
        // The third argument is true only for the reminders and focus channels.
        DesktopTray.notify(title, body, channel == CHANNEL_REMINDERS || channel == CHANNEL_FOCUS)
    }

    private fun fire(context: Context, id: String, title: String, body: String, channel: String) {
        show(context, id, title, body, channel)
        // Speech happens only for the reminders channel, and only when the spokenReminders
        // preference is on.
        if (channel == CHANNEL_REMINDERS && Prefs.get(context).spokenReminders.value) {
            Speaker.get(context).speak(body)
        }
    }
}
