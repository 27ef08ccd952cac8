/*
 * Supplies the desktop versions of the platform hooks. The banner and the effects draw nothing,
 * and the version pair pairs a fixed tag with the app version.
 */
package com.syremex.noteplanner.ui

import androidx.compose.runtime.Composable

import com.syremex.noteplanner.desktop.DesktopApp

// 데스크탑(JVM 타깃)판 플랫폼 훅.

@Composable
fun PlatformBanner() = Unit

@Composable
fun PlatformEffects() = Unit

/** Windows 빌드는 "windows"와 앱 버전의 쌍을 돌려준다. */
@Composable
fun platformAppVersion(): Pair<String, String> = "windows" to DesktopApp.version
