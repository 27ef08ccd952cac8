/*
 * Pairs device events with an optional composable notice.
 */
package com.syremex.noteplanner.ui

import androidx.compose.runtime.Composable
import com.syremex.noteplanner.calendar.DeviceEvent

class DeviceEventsState(val events: List<DeviceEvent>, val notice: (@Composable () -> Unit)?)
