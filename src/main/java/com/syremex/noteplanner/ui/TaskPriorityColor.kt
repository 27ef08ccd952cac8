/*
 * Gives only HIGH priority the theme's danger color as an accent.
 */
package com.syremex.noteplanner.ui

import androidx.compose.ui.graphics.Color

import com.syremex.noteplanner.model.TaskPriority

internal class TaskPriorityColor(
    private val t: MonoColors,
) : (TaskPriority) -> Color? {
    /**
     * Null means no accent color for every other priority.
     */
    override fun invoke(p: TaskPriority): Color? =
        if (p == TaskPriority.HIGH) t.danger else null
}
