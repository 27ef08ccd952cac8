/*
 * Seeds a first-run set of sample tasks and one welcome note into the store. insertIfNeeded checks
 * and sets a preference flag, then builds a project task, its child tasks, a daily-repeating task
 * and a note. It merges them all into the store in one update. Every uid comes from fixedId, so a
 * given title always yields the same id, and the merge can skip items that are already present.
 */
package com.syremex.noteplanner.data

import com.syremex.noteplanner.model.AppData
import com.syremex.noteplanner.model.Dates
import com.syremex.noteplanner.model.Note
import com.syremex.noteplanner.model.RepeatType
import com.syremex.noteplanner.model.Subtask
import com.syremex.noteplanner.model.TaskItem
import com.syremex.noteplanner.model.TaskPriority
import java.security.MessageDigest

/**
 * 앱을 처음 켰을 때 보여 줄 샘플 할 일·노트.
 * 첫 실행 시 1회만 삽입된다. 사용자가 지우면 다시 생기지 않는다.
 */
object SampleData {
    const val PROJECT_TITLE = "NotePlanner 둘러보기"
    const val WELCOME_TITLE = "NotePlanner에 오신 것을 환영합니다"

    /** 샘플 할 일 한 건: 제목, 오늘부터의 마감일 오프셋(없으면 마감일 없음), 우선순위, 프로젝트 소속 여부. */
    private data class SampleTask(
        val title: String,
        val offset: Int?,
        val priority: TaskPriority,
        val inProject: Boolean
    )

    /** 정해진 입력(제목 해시)에서 항상 같은 식별자를 만들어 낸다.
     *  형식: 8-4-4-4-12 16진수 (UUID v5 표기). */
    fun fixedId(title: String): String {
        /**
         * Hashing a fixed prefix plus the title makes the id depend only on the title, so equal
         * titles always give equal ids and samples are recognised across runs.
         */
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("noteplanner.sample.$title".toByteArray())
        // 버전·변형 비트를 UUID 형식에 맞춘다.
        val bytes = digest.copyOf(16).also {
            // Keeps the low nibble of byte 6 and forces the high nibble to 5, so the 13th hex
            // digit is always 5.
            it[6] = ((it[6].toInt() and 0x0F) or 0x50).toByte()   // version 5
            // Keeps the low six bits of byte 8 and sets the top two to 10, so the 17th hex digit
            // is always 8, 9, A or B.
            it[8] = ((it[8].toInt() and 0x3F) or 0x80).toByte()   // RFC 4122 변형
        }
        val hex = bytes.joinToString("") { "%02X".format(it) }
        /**
         * The 32 uppercase hex digits from 16 bytes are cut at 8, 12, 16 and 20, giving groups of
         * 8-4-4-4-12.
         */
        return "${hex.substring(0, 8)}-${hex.substring(8, 12)}-${hex.substring(12, 16)}-" +
                "${hex.substring(16, 20)}-${hex.substring(20)}"
    }

    fun insertIfNeeded(store: AppStore, prefs: Prefs) {
        // The flag is checked and then set here, so every later call returns at this line without
        // building anything.
        if (prefs.didInsertSampleData.value) return
        prefs.didInsertSampleData.value = true

        val today = Dates.today()

        val project = TaskItem(
            uid = fixedId(PROJECT_TITLE),
            title = PROJECT_TITLE,
            isProject = true
        )
        val samples = listOf(
            SampleTask("⌘K로 검색과 명령 열어 보기", 0, TaskPriority.HIGH, true),
            SampleTask("할 일에 하위 작업 추가하기", 0, TaskPriority.MEDIUM, true),
            SampleTask("뽀모도로로 25분 집중해 보기", 1, TaskPriority.LOW, true),
            SampleTask("일간·주간·월간 보기 전환", 3, TaskPriority.NONE, true),
            SampleTask("받은 할 일 — 마감일 없는 메모성 할 일", null, TaskPriority.NONE, false),
        )

        // An offset of 3 gives a due date three days after today, and null leaves dueDate null. Only
        // the title starting with the subtask phrase gets the two subtasks.
        val tasks = samples.map { (title, offset, priority, inProject) ->
            TaskItem(
                uid = fixedId(title),
                title = title,
                dueDate = offset?.let { Dates.addDays(today, it) },
                projectId = if (inProject) project.uid else null,
                priorityRaw = priority.raw,
                subtasks = if (title.startsWith("할 일에 하위")) listOf(
                    Subtask(title = "할 일 선택"),
                    Subtask(title = "오른쪽 인스펙터에서 하위 작업 입력")
                ) else emptyList()
            )
        }
        val water = TaskItem(
            uid = fixedId("물 마시기"),
            title = "물 마시기",
            dueDate = today,
            repeatRaw = RepeatType.DAILY.raw
        )

        // 첫 실행 안내 노트 — [[연결]]·#태그 예시를 한 곳에 담는다.
        val welcomeNote = Note(
            uid = fixedId(WELCOME_TITLE),
            title = WELCOME_TITLE,
            content = """
                일정은 시스템 캘린더(iCloud·Google·Outlook)와 동기화되고, 할 일·노트·집중 기록은 계정으로 동기화됩니다.

                ## 써 볼 것
                - [ ] [[⌘K로 검색과 명령 열어 보기]]
                - [ ] 노트에서 `[[`를 입력해 다른 노트나 할 일 연결하기
                - [x] #시작하기 태그 달기

                ## 단축키
                ⌘1–4 탭 전환 · ⌘K 명령 · ⌘N 새 할 일 · ⇧⌘N 새 노트
            """.trimIndent(),
            date = today
        )
        store.update { d: AppData ->
            // 이미 같은 식별자가 있는 항목은 건너뛰어 중복 삽입을 막는다.
            val existing = d.tasks.map { it.uid }.toSet()
            // The project comes first in the list, and its children point to it through
            // projectId.
            val toAdd = (listOf(project) + tasks + water)
                .filterNot { it.uid in existing }
            val updated = d.tasks + toAdd
            val alreadyNote = d.notes.any { it.uid == welcomeNote.uid }
            d.copy(
                tasks = updated,
                notes = if (alreadyNote) d.notes else d.notes + welcomeNote
            )
        }
    }
}
