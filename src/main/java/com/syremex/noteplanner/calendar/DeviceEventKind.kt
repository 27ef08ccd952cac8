package com.syremex.noteplanner.calendar

/** 기기 달력 이벤트를 제목·캘린더 이름으로 대략 구분한다. */
enum class DeviceEventKind { NORMAL, HOLIDAY, ANNIVERSARY }
