package com.syremex.noteplanner.ui

/** How a cell edit ends: move on to the next cell or finish. */
internal enum class CellMove { NEXT, DONE }
