package com.syremex.noteplanner.ui

/** 화면 레이아웃 구분: 폰 / 태블릿. */
enum class LayoutClass { PHONE, TABLET }
