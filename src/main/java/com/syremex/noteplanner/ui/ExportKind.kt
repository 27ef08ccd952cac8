/*
 * Lists the export formats: PDF, ink PDF and Markdown.
 */
package com.syremex.noteplanner.ui

internal enum class ExportKind { PDF, INK_PDF, MARKDOWN }
