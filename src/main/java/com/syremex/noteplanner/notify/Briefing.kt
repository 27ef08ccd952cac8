/*
 * Briefing reschedule hook called once from TaskReminders.start; its body is empty.
 */
package com.syremex.noteplanner.notify

import android.content.Context

object Briefing {
    fun reschedule(context: Context) {}
}
