/*
 * Static composition local with no default, so changing the provided Context recomposes the whole
 * subtree, and reading it unprovided throws IllegalStateException.
 */
package androidx.compose.ui.platform

import android.content.Context
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * 전역 컨텍스트 로컬 — 제공되지 않은 채 접근하면 명확한 예외로 표시.
 */
val LocalContext: ProvidableCompositionLocal<Context> = staticCompositionLocalOf {
    error("Context 없음")
}
