/*
 * Exposes the parser's trailing-command check as a plain predicate on the input text.
 */
package com.syremex.noteplanner.ui

import com.syremex.noteplanner.logic.QuickAddParser

internal class TasksQuickAddEndsWithCommand(
    private val parser: QuickAddParser,
) : (String) -> Boolean {
    override fun invoke(text: String): Boolean = parser.endsWithCommand(text)
}
