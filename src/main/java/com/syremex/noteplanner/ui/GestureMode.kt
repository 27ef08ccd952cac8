package com.syremex.noteplanner.ui

/** 입력 제스처 모드: DRAW, ERASE, PAN */
private enum class GestureMode { DRAW, ERASE, PAN }
