package com.syremex.noteplanner.ui

/** 입력 제스처 모드: DRAW, ERASE, PAN */
internal enum class GestureMode { DRAW, ERASE, PAN }
