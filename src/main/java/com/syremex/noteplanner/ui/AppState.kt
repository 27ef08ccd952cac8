/*
 * Declares composition locals for the store, sync engine, prefs and UI state. None has a default:
 * reading one before a provider supplies it throws.
 */
package com.syremex.noteplanner.ui

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

import com.syremex.noteplanner.data.AppStore
import com.syremex.noteplanner.data.Prefs
import com.syremex.noteplanner.sync.SyncEngine

/** 컴포지션 어디서나 쓰는 공용 인스턴스(Provider로 주입). */
val LocalStore: ProvidableCompositionLocal<AppStore> = staticCompositionLocalOf<AppStore> { error("AppStore 없음") }
val LocalSync: ProvidableCompositionLocal<SyncEngine> = staticCompositionLocalOf<SyncEngine> { error("SyncEngine 없음") }
val LocalPrefs: ProvidableCompositionLocal<Prefs> = staticCompositionLocalOf<Prefs> { error("Prefs 없음") }
/**
 * These are static locals, so replacing a provided value recomposes the whole subtree under the
 * provider.
 */
val LocalUi: ProvidableCompositionLocal<UiState> = staticCompositionLocalOf<UiState> { error("UiState 없음") }
