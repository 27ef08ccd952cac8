/*
 * flags is always 0, so masking with FLAG_DEBUGGABLE yields 0.
 */
package android.content.pm

/**
 * 디버그 빌드 판별용 최소 모의 — [flags]는 FLAG_DEBUGGABLE 비트 확인에 쓰인다.
 */
class ApplicationInfo() {
    val flags: Int = 0

    companion object {
        const val FLAG_DEBUGGABLE = 2
    }
}
