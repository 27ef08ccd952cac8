package com.syremex.noteplanner.logic

/** A block-format marker applied to whole lines. */
enum class LineStyle { HEADING, CHECK, BULLET, NUMBER, QUOTE }
