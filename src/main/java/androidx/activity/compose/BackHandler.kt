/*
 * Registers one remembered entry with BackDispatcher while this composable is in composition.
 * After each applied recomposition it copies the latest enabled flag and callback into that entry.
 */
package androidx.activity.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember

/**
 * AndroidX BackHandler 원본 시그니처와 호환되는 최소 구현 — 시스템 Back 버튼을
 * [BackDispatcher] 에 등록하여 가장 위에 있는 활성 핸들러의 [onBack] 을 트리거한다.
 */
@Composable
fun BackHandler(enabled: Boolean = true, onBack: () -> Unit) {
    val entry = remember { BackDispatcher.Entry() }
    // 매 재구성 마다 enabled/콜백 갱신 — 콜백은 stale 캡처 방지를 위해 항상 최신으로 유지.
    SideEffect {
        entry.enabled = enabled
        entry.onBack = onBack
    }
    // The effect is keyed on the remembered entry, so it pushes once per composition lifetime.
    DisposableEffect(entry) {
        BackDispatcher.push(entry)
        onDispose { BackDispatcher.remove(entry) }
    }
}
