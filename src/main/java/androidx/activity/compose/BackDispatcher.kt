/*
 * Keeps one process-wide stack of back handler entries in registration order. back() runs the
 * callback of the newest enabled entry and skips disabled ones.
 */
package androidx.activity.compose

/**
 * 시스템 Back 버튼을 대체하기 위한 최소 디스패처 — 스택에 가장 위에 있는 활성 [BackHandler]만 [onBack] 을 트리거.
 */
object BackDispatcher {

    /** [BackHandler] 의 enabled/콜백을 디스패처 항목에 동기화. */
    class Entry {

        /** 비활성이면 스택을 건너뛰어 아래 핸들러로 백이 전달됨. */
        var enabled = true

        /** 트리거 시 실행할 원본 콜백. */
        var onBack: () -> Unit = {}
    }

    private val stack = arrayListOf<Entry>()

    /** 핸들러 항목 등록 — 컴포지션 진입(DisposableEffect) 시. */
    internal fun push(e: Entry) {
        stack += e
    }

    /** 핸들러 항목 해제 — 컴포지션 이탈 시. */
    internal fun remove(e: Entry) {
        stack -= e
    }

    /**
     * 시스템 Back 이벤트를 스택 최상단에서 하나 처리.
     * - 활성 핸들러가 있으면 그 [onBack] 을 실행하고 true 반환.
     * - 없으면 false 반환.
     */
    fun back(): Boolean {
        // The search starts from the end, so with entries [A enabled, B disabled], B is skipped
        // and A handles the event.
        val top = stack.lastOrNull { it.enabled } ?: return false
        top.onBack()
        return true
    }
}
