/*
 * Gives the desktop stubs for device calendar access: no device events are ever loaded and no
 * opener is offered.
 */
package com.syremex.noteplanner.ui

import androidx.compose.runtime.Composable

import com.syremex.noteplanner.calendar.DeviceEvent

/** 데스크톱(JVM 타깃)은 기기 일정을 읽지 않으므로 항상 빈 목록. */
private val none = DeviceEventsState(emptyList(), null)

/**
 * The range and flag are ignored; every call returns the same shared empty state.
 */
@Composable
fun rememberDeviceEvents(rangeStart: Long, rangeEnd: Long, showDevice: Boolean): DeviceEventsState = none

/** 데스크톱은 내장 달력 일정이 존재하지 않으므로 항상 null을 돌려준다. */
@Composable
fun rememberOpenDeviceEvent(): ((DeviceEvent) -> Unit)? = null
