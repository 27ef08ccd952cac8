/*
 * Main tabs in declaration order, each with its Korean title.
 */
package com.syremex.noteplanner.ui

enum class MainTab(val title: String) { CALENDAR("캘린더"), TASKS("할 일"), NOTES("노트"), FOCUS("집중"), DIET("식단") }
