/*
 * Builds the text of a backup export: folder and file names, one Markdown file per note with a
 * YAML frontmatter block, and a single checkbox Markdown snapshot of all tasks. Every function is
 * pure, and the only shared state is the three immutable date formatters. The names for a folder's
 * entries are meant to go through noteBaseName and then uniqueName, with one used-name set kept
 * for that whole folder.
 */
package com.syremex.noteplanner.export

import com.syremex.noteplanner.logic.NoteText
import com.syremex.noteplanner.model.AppData
import com.syremex.noteplanner.model.Dates
import com.syremex.noteplanner.model.Note
import com.syremex.noteplanner.model.TaskItem
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * 백업 내보내기를 위한 **순수 포맷 계산** 생성기.
 *
 * Obsidian 친화적인 폴더/파일 이름, 노트를 위한 YAML frontmatter, 그리고 할 일 스냅샷을 위한
 * 체크박스 Markdown을 생성합니다.
 */
object BackupFormat {

    /** 데일리 노트 폴더 이름. */
    const val DAILY_DIR = "데일리"

    /** 자유 형식 노트 폴더 이름. */
    const val NOTES_DIR = "노트"

    /** 손글씨 이미지 폴더 이름. */
    const val INK_DIR = "손글씨"

    /** 할 일/프로젝트 스냅샷의 단일 파일 이름. */
    const val TASKS_FILE = "할 일.md"

    private val isoDate = DateTimeFormatter.ofPattern("yyyy-MM-dd")
    private val stamp = DateTimeFormatter.ofPattern("yyyyMMdd-HHmm")
    private val dueTime = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")

    /** 캘린더 날짜를 파일/폴더 이름으로 사용합니다 — `YYYY-MM-DD`는 Obsidian 친화적입니다. */
    fun date(ms: Long): String = Dates.localDate(ms).format(isoDate)

    /** 백업의 기본 폴더 이름. */
    fun backupName(nowMs: Long): String = "NotePlanner-백업-${Dates.zoned(nowMs).format(stamp)}"

    /** 디스크에 안전한 단일 경로 구성 요소로 변환합니다(줄 바꿈 축소, 문제 있는 문자 대체, 80자 제한). */
    fun safeFileName(name: String): String {
        // A run of CR, LF or tab characters becomes a single space, so "a\r\nb" turns into "a b".
        val collapsed = name.replace(Regex("[\\r\\n\\t]+"), " ")
        // Each reserved path character is replaced on its own, so "a/b:c" turns into "a-b-c".
        val replaced = collapsed.replace(Regex("""[/\\:*?"<>|]"""), "-")
        // The name is trimmed again after the dots are stripped and after the 80-character cut,
        // because either step can leave a space at an end. A name like " .x. " gives "x", and
        // "..." gives an empty string.
        return replaced.trim().trim('.').trim().take(80).trim()
    }

    /**
     * 노트 파일/폴더의 기본 이름 — 데일리 노트는 날짜, 자유 형식 노트는 제목
     * (비어 있으면 `노트 <날짜>`)을 사용합니다.
     */
    fun noteBaseName(note: Note): String {
        val title = safeFileName(note.title)
        // A daily note always takes its date and ignores any title. A free-form title that is
        // empty after sanitising falls back to a name built from the date.
        return if (note.isDaily) date(note.date)        // 데일리: 항상 YYYY-MM-DD
        else title.ifEmpty { "노트 ${date(note.date)}" } // 자유 형식: 제목
    }

    /** [used]에 없는 이름(대소문자 무시)을 반환하고 등록합니다. 충돌 시 숫자를 붙입니다. */
    fun uniqueName(base: String, used: MutableSet<String>): String {
        var name = base
        var n = 2
        // Set.add returns false when the lowercase key is already there, so "Note" followed by
        // "note" gives "note 2". The returned name keeps its original case.
        while (!used.add(name.lowercase(Locale.ROOT))) name = "$base $n".also { n++ }
        return name
    }

    /** frontmatter와 본문 제목에 표시되는 노트 제목. */
    fun displayTitle(note: Note): String {
        // This uses the raw trimmed title, not the sanitised one, so it can still contain path
        // characters.
        val raw = note.title.trim()
        // 빈 제목은 데일리 노트에서는 ISO 날짜로, 자유 형식 노트에서는 "노트" 접두사가 붙은 날짜로 대체됩니다.
        return raw.ifEmpty { if (note.isDaily) date(note.date) else "노트 ${date(note.date)}" }
    }

    /** YAML용 스칼라를 큰따옴표로 감쌉니다(`\`·`"` 이스케이프). */
    private fun quote(s: String): String =
        "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""

    /**
     * frontmatter + 제목과 본문을 가진 Obsidian Markdown 노트를 생성합니다.
     * 태그는 목록으로 frontmatter에 기록되고 본문에도 그대로 남습니다.
     *
     * [handwritingPath]가 주어지면 손글씨 이미지 경로가 본문이 아닌 frontmatter에 기록됩니다.
     */
    fun noteMarkdown(note: Note, handwritingPath: String? = null): String {
        val title = displayTitle(note)
        val tags = NoteText.tags(note.content)
        return buildString {
            append("---\n")
            // The title is quoted because it may contain YAML-significant characters such as a
            // colon. The ISO date needs no quoting.
            append("title: ").append(quote(title)).append('\n')
            append("date: ").append(date(note.date)).append('\n')
            if (note.isPinned) append("pinned: true\n")
            if (tags.isNotEmpty()) {
                // Tags are written unquoted inside a YAML flow list.
                append("tags: [").append(tags.joinToString(", ")).append("]\n")
            }
            if (handwritingPath != null) {
                append("handwriting: ").append(quote(handwritingPath)).append('\n')
            }
            append("---\n\n")
            append("# ").append(title).append('\n')
            // Trailing whitespace and blank lines are dropped. With an empty body, the file ends
            // right after the heading.
            val body = note.content.trimEnd()
            if (body.isNotEmpty()) append('\n').append(body).append('\n')
        }
    }

    /** 모든 프로젝트/수신함 아래에 할 일을 그룹화한 체크박스 Markdown 스냅샷을 생성합니다. */
    fun tasksMarkdown(data: AppData): String = buildString {
        append("# 할 일\n")
        // Project-type items are excluded, so only real tasks are listed under the groups.
        val tasks = data.tasks.filter { !it.isProject }
        val groups = buildList {
            data.projects.sortedBy { it.sortOrder }.forEach { p ->
                add(p.title.ifBlank { "이름 없는 프로젝트" } to tasks.filter { it.projectId == p.uid })
            }
            // 수신함: 프로젝트가 없거나 존재하지 않는 프로젝트를 가리키는 할 일.
            val inbox = tasks.filter { t -> t.projectId == null || data.projects.none { it.uid == t.projectId } }
            // The inbox group always comes last, after the projects in sortOrder.
            add("수신함" to inbox)
        }
        groups.forEach { (name, list) ->
            if (list.isEmpty()) return@forEach
            // Open tasks come first, ordered by due date with undated ones last (null maps to
            // Long.MAX_VALUE) and then by sortOrder. Done tasks follow, ordered by sortOrder only.
            append("\n## ").append(name).append("\n\n")
            (list.filter { !it.isDone }.sortedWith(compareBy({ it.dueDate ?: Long.MAX_VALUE }, { it.sortOrder })) +
                list.filter { it.isDone }.sortedBy { it.sortOrder })
                .forEach { t -> append(taskLines(t)) }
        }
    }

    /** 메모와 하위 작업 같은 연속 줄을 포함하여 [task]에 대한 체크박스 줄. */
    fun taskLines(task: TaskItem): String = buildString {
        append(if (task.isDone) "- [x] " else "- [ ] ")
        append(task.title.ifBlank { "제목 없음" })
        val meta = buildList {
            task.dueDate?.let {
                // The clock time appears only when hasDueTime is set. Otherwise only the calendar
                // date is shown.
                add("마감 " + if (task.hasDueTime) Dates.zoned(it).format(dueTime) else date(it))
            }
            task.priority.badge?.let { add(it) }
            if (task.isRepeating) add(task.repeatType.describe(task.repeatInterval, task.dueDate))
        }
        // Metadata is appended only when present, giving a line such as "- [ ] Title (due part,
        // badge)".
        if (meta.isNotEmpty()) append(" (").append(meta.joinToString(", ")).append(')')
        append('\n')
        // 메모는 들여쓴 인용 블록으로, 각 줄마다 `    > `를 접두어로 붙입니다.
        task.note.trimEnd().takeIf { it.isNotEmpty() }?.let { mem ->
            mem.split("\n").forEach { append("    > ").append(it).append('\n') }
        }
        // Subtasks are indented by two spaces so they nest one level under the task's checkbox
        // line.
        task.subtasks.forEach { st ->
            append(if (st.done) "  - [x] " else "  - [ ] ").append(st.title).append('\n')
        }
    }
}
