package com.syremex.noteplanner.logic

import com.syremex.noteplanner.model.AppData
import com.syremex.noteplanner.model.Dates
import com.syremex.noteplanner.model.Note
import com.syremex.noteplanner.model.TaskItem
import com.syremex.noteplanner.model.TaskStatus
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime

/**
 * Imports an exported Notion workspace zip.
 *
 * The zip holds two kinds of content:
 *  - loose pages as `Page-Title abc123....md`
 *  - databases as a `Database-Name abc123....csv` plus a folder of the same
 *    name holding one `.md` per row (the row's page body plus its properties)
 *
 * Loose .md pages become notes; each database becomes a project (parent task)
 * with its rows as subtasks, shaped after the CSV (title/date/checkbox/status
 * columns). Anything already in the data is skipped.
 */
object NotionImport {

    /** Result of parsing the zip, before anything is applied. */
    class Plan(
        val notes: List<Note>,
        val projects: List<TaskItem>,
        val tasks: List<TaskItem>,
        val skipped: Int,
    ) {
        val isEmpty: Boolean get() = notes.isEmpty() && tasks.isEmpty()

        val summary: String
            get() = buildString {
                append("노트 ${notes.size}개 · 할 일 ${tasks.size}개")
                if (projects.isNotEmpty()) append(" (프로젝트 ${projects.size}개)")
                if (skipped > 0) append(" · 이미 있는 ${skipped}개 건너뜀")
            }
    }

    /** True when [bytes] looks like a zip (a Notion export). */
    fun isZip(bytes: ByteArray): Boolean =
        bytes.size > 4 && bytes[0] == 'P'.code.toByte() && bytes[1] == 'K'.code.toByte()

    /** Parse the zip into a [Plan]. Extraction only — nothing is imported yet. */
    fun plan(zip: ByteArray, existing: AppData): Plan {
        val entries = unzip(zip).filter {
            // Drop zip metadata noise.
            !it.path.substringAfterLast('/').startsWith(".") && !it.path.startsWith("__MACOSX")
        }
        return planEntries(entries.map { Triple(it.path, it.bytes, it.time) }, existing)
    }

    /** Apply a [Plan] on top of [data], returning the updated [AppData]. */
    fun apply(plan: Plan, data: AppData): AppData = data.copy(
        tasks = data.tasks + plan.projects + plan.tasks,
        notes = data.notes + plan.notes,
    )

    // ---- entries -------------------------------------------------------------

    private class Entry(val path: String, val bytes: ByteArray, val time: Long?)

    private fun unzip(bytes: ByteArray, prefix: String = "", depth: Int = 0): List<Entry> {
        val out = mutableListOf<Entry>()
        java.util.zip.ZipInputStream(bytes.inputStream(), Charsets.UTF_8).use { zin ->
            while (true) {
                val entry = zin.nextEntry ?: break
                if (entry.isDirectory) continue
                val path = entry.name.replace('\\', '/')
                val data = zin.readBytes()
                // A nested zip is unpacked under its own path, up to two levels deep.
                if (path.endsWith(".zip", ignoreCase = true) && depth < 2) {
                    out += unzip(
                        data,
                        prefix + path.removeSuffix(".zip") + "/",
                        depth + 1,
                    )
                    continue
                }
                out += Entry(prefix + path, data, entry.time.takeIf { it > 0 })
            }
        }
        return out
    }

    /** Core of [plan]: works on plain (path, bytes, time) triples. */
    fun planEntries(files: List<Triple<String, ByteArray, Long?>>, existing: AppData): Plan {
        fun text(bytes: ByteArray): String = bytes.toString(Charsets.UTF_8)
            .removePrefix("\uFEFF")
            .replace("\r\n", "\n")

        val mdEntries = files.filter { it.first.endsWith(".md", ignoreCase = true) }
        val csvAll = files.filter { it.first.endsWith(".csv", ignoreCase = true) }
        // When a `_all.csv` sibling exists, only that one is used.
        val csvEntries = csvAll.filter { (path, _, _) ->
            path.endsWith("_all.csv", ignoreCase = true) ||
                csvAll.none {
                    it.first.equals(path.removeSuffix(".csv") + "_all.csv", ignoreCase = true)
                }
        }

        val newNotes = mutableListOf<Note>()
        val newProjects = mutableListOf<TaskItem>()
        val newTasks = mutableListOf<TaskItem>()
        val consumedMd = mutableSetOf<String>()
        var skipped = 0
        val stamp = Dates.now()

        // --- databases -> projects + subtasks -------------------------------
        for ((csvPath, csvBytes) in csvEntries) {
            val rows = parseCsv(text(csvBytes))
            if (rows.size < 2) continue
            val header = rows[0].map { it.trim() }
            val body = rows.drop(1).filter { r -> r.any { it.isNotBlank() } }
            val columns = TaskColumns.detect(header, body) ?: continue

            val base = csvPath.substringAfterLast('/').removeSuffix(".csv").removeSuffix("_all")
            val dbName = cleanName(base)
            // The database's row pages live in a sibling folder of the same name.
            val folderPrefix = csvPath.removeSuffix(".csv").removeSuffix("_all") + "/"
            val rowPages = mdEntries.filter {
                it.first.startsWith(folderPrefix) && !it.first.removePrefix(folderPrefix).contains('/')
            }.associateBy { cleanName(it.first.substringAfterLast('/').removeSuffix(".md")) }

            val project = existing.projects.firstOrNull { it.title == dbName }
                ?: newProjects.firstOrNull { it.title == dbName }
                ?: TaskItem(title = dbName, isProject = true, createdAt = stamp, updatedAt = stamp)
                    .also { newProjects.add(it) }

            for (row in body) {
                val title = row.getOrNull(columns.title)?.trim().orEmpty()
                if (title.isEmpty()) continue
                val md = rowPages[cleanName(title)]
                if (md != null) consumedMd += md.first

                val isDuplicate = existing.tasks.any { it.title == title && it.projectId == project.uid } ||
                    newTasks.any { it.title == title && it.projectId == project.uid }
                if (isDuplicate) {
                    skipped++
                    continue
                }

                val due = columns.date?.let { row.getOrNull(it) }?.let { parseDate(it) }
                val done = columns.isDone(row)
                val status = when {
                    done -> TaskStatus.DONE
                    columns.isInProgress(row) -> TaskStatus.IN_PROGRESS
                    else -> TaskStatus.OPEN
                }
                val note = md?.let { pageBody(text(it.second), title, stripProperties = true) }.orEmpty()
                newTasks.add(
                    TaskItem(
                        title = title,
                        dueDate = due?.first,
                        hasDueTime = due?.second ?: false,
                        statusRaw = status.raw,
                        completedAt = if (done) stamp else null,
                        note = note,
                        projectId = project.uid,
                        // Keep CSV row order — earlier rows first.
                        sortOrder = stamp / 1000.0 + newTasks.size * 0.001,
                        createdAt = stamp,
                        updatedAt = stamp,
                    ),
                )
            }
        }

        // --- loose pages -> notes -------------------------------------------
        for ((path, bytes, time) in mdEntries) {
            if (path in consumedMd) continue
            val raw = text(bytes)
            val fileTitle = cleanName(path.substringAfterLast('/').removeSuffix(".md"))
            val heading = raw.lineSequence().firstOrNull { it.isNotBlank() }
                ?.let { Regex("^#\\s+(.+)$").find(it.trim())?.groupValues?.get(1) }
            val title = (heading ?: fileTitle).trim().ifEmpty { "노션 페이지" }
            val content = pageBody(raw, title, stripProperties = false)
            val duplicate = existing.notes.any { it.title == title && it.content == content } ||
                newNotes.any { it.title == title && it.content == content }
            if (duplicate) {
                skipped++
                continue
            }
            val at = time ?: stamp
            newNotes.add(Note(title = title, content = content, date = at, createdAt = at, updatedAt = stamp))
        }

        return Plan(newNotes, newProjects, newTasks, skipped)
    }

    // ---- cleanup -------------------------------------------------------------

    private val notionId = Regex("""\s+[0-9a-fA-F]{32}$""")
    private val imageLink = Regex("""!\[([^\]]*)]\(([^)]+)\)""")
    private val pageLink = Regex("""(?<!!)\[([^\]]+)]\(([^)]+?\.md)\)""")
    private val csvLink = Regex("""(?<!!)\[([^\]]+)]\(([^)]+?\.csv)\)""")
    private val htmlTag = Regex(
        """</?(aside|details|summary|span|div|br|figure|figcaption)[^>]*>""",
        RegexOption.IGNORE_CASE,
    )

    /** Strip Notion's trailing 32-hex page id and any percent-encoding. */
    fun cleanName(name: String): String {
        val decoded = runCatching {
            java.net.URLDecoder.decode(name.replace("+", "%2B"), "UTF-8")
        }.getOrDefault(name)
        return notionId.replace(decoded, "").trim()
    }

    /**
     * Turn a Notion page's markdown into note/subtask body text: drop a
     * leading `# Title` line, render images/links as plain text and `[[...]]`
     * links, strip Notion's HTML tags, and — for database rows — remove the
     * leading `Property: value` block.
     */
    fun pageBody(raw: String, title: String, stripProperties: Boolean): String {
        var lines = raw.lines().toMutableList()

        // Drop the first non-blank line when it is a `# ` heading.
        val first = lines.indexOfFirst { it.isNotBlank() }
        if (first >= 0 && lines[first].trim().startsWith("# ")) lines = lines.drop(first + 1).toMutableList()

        if (stripProperties) {
            // Notion writes row properties as a leading `Key: value` block.
            lines = lines.dropWhile { it.isBlank() }.toMutableList()
            var i = 0
            while (i < lines.size && lines[i].trim().matches(propertyLine)) i++
            lines = lines.drop(i).toMutableList()
        }

        var body = lines.joinToString("\n")
        body = imageLink.replace(body) { m ->
            val alt = m.groupValues[1]
            val name = alt.ifBlank {
                cleanName(decodePath(m.groupValues[2]).substringAfterLast('/').substringBeforeLast('.'))
            }
            "(그림: $name)"
        }
        body = pageLink.replace(body) { "[[" + cleanName(it.groupValues[1]) + "]]" }
        body = csvLink.replace(body) { "[[" + cleanName(it.groupValues[1]) + "]]" }
        body = htmlTag.replace(body, "")
        body = body.trim('\n')
        body = body.replace(Regex("\n{3,}"), "\n\n")
        return body.trimEnd()
    }

    private fun decodePath(path: String): String = runCatching {
        java.net.URLDecoder.decode(path.replace("+", "%2B"), "UTF-8")
    }.getOrDefault(path)

    /** `Key: value` with a short key — how Notion exports row properties. */
    private val propertyLine = Regex("""^[^:#>\-*|`\[]{1,40}:\s.*$""")

    // ---- csv plumbing --------------------------------------------------------

    /** Minimal CSV parser (quotes, escaped quotes, embedded newlines/commas). */
    fun parseCsv(text: String): List<List<String>> {
        val rows = mutableListOf<List<String>>()
        var row = mutableListOf<String>()
        val cell = StringBuilder()
        var quoted = false
        var i = 0
        while (i < text.length) {
            val c = text[i]
            when {
                quoted -> when {
                    c == '"' && i + 1 < text.length && text[i + 1] == '"' -> { cell.append('"'); i++ }
                    c == '"' -> quoted = false
                    else -> cell.append(c)
                }
                c == '"' -> quoted = true
                c == ',' -> { row.add(cell.toString()); cell.clear() }
                c == '\n' -> { row.add(cell.toString()); cell.clear(); rows.add(row); row = mutableListOf() }
                c == '\r' -> Unit // swallow CR, the following LF ends the row
                else -> cell.append(c)
            }
            i++
        }
        if (cell.isNotEmpty() || row.isNotEmpty()) { row.add(cell.toString()); rows.add(row) }
        return rows
    }

    private val months = listOf(
        "january", "february", "march", "april", "may", "june",
        "july", "august", "september", "october", "november", "december",
    )
    private val isoDate = Regex("""(\d{4})[-/.](\d{1,2})[-/.](\d{1,2})""")
    private val koDate = Regex("""(\d{4})년\s*(\d{1,2})월\s*(\d{1,2})일""")
    private val enDate = Regex("""([A-Za-z]{3,9})\.?\s+(\d{1,2}),\s*(\d{4})""")
    private val timeRe = Regex("""(오전|오후)?\s*(\d{1,2}):(\d{2})\s*([AaPp][Mm])?""")

    /**
     * Forgiving date parser: ISO, Korean and English dates with an optional
     * time after the date; anything after an arrow is ignored. Returns the
     * epoch millis and whether a time was found.
     */
    fun parseDate(value: String): Pair<Long, Boolean>? {
        val v = value.substringBefore("→").trim()
        if (v.isEmpty()) return null
        var date: LocalDate? = null
        var end = 0
        val iso = isoDate.find(v) ?: koDate.find(v)
        if (iso == null) {
            val en = enDate.find(v) ?: return null
            val month = months.indexOfFirst { it.startsWith(en.groupValues[1].lowercase().take(3)) }
            if (month >= 0) {
                date = runCatching {
                    LocalDate.of(en.groupValues[3].toInt(), month + 1, en.groupValues[2].toInt())
                }.getOrNull()
            }
            end = en.range.last + 1
        } else {
            date = runCatching {
                LocalDate.of(iso.groupValues[1].toInt(), iso.groupValues[2].toInt(), iso.groupValues[3].toInt())
            }.getOrNull()
            end = iso.range.last + 1
        }
        if (date == null) return null

        val t = timeRe.find(v.substring(end)) ?: return Dates.ms(date) to false
        var hour = t.groupValues[2].toInt()
        val minute = t.groupValues[3].toInt()
        val pm = t.groupValues[1] == "오후" || t.groupValues[4].lowercase() == "pm"
        val am = t.groupValues[1] == "오전" || t.groupValues[4].lowercase() == "am"
        if (pm && hour < 12) hour += 12
        if (am && hour == 12) hour = 0
        if (hour in 0..23 && minute in 0..59) {
            return Dates.ms(LocalDateTime.of(date, LocalTime.of(hour, minute))) to true
        }
        return Dates.ms(date) to false
    }

    /**
     * Which columns carry what. A database with no checkbox, status or date
     * column is not treated as tasks, and "created"/"edited" columns are never
     * picked as the date from their values alone.
     */
    private class TaskColumns(
        val title: Int,
        val date: Int?,
        val check: Int?,
        val status: Int?,
    ) {
        fun isDone(row: List<String>): Boolean {
            val c = check?.let { row.getOrNull(it)?.trim()?.lowercase() }
            if (c != null && c in setOf("yes", "true", "예", "✓", "checked")) return true
            val s = status?.let { row.getOrNull(it)?.trim()?.lowercase() }
            return s != null && s in doneWords
        }

        fun isInProgress(row: List<String>): Boolean =
            status?.let { row.getOrNull(it)?.trim()?.lowercase() }?.let { it in progressWords } ?: false

        companion object {
            val doneWords = setOf(
                "done", "complete", "completed", "finished",
                "완료", "끝", "완료됨", "했음",
            )
            val progressWords = setOf("in progress", "doing", "진행 중", "진행중", "하는 중")
            private val dateHeader = Regex(
                "date|due|deadline|when|날짜|마감|기한|일정|일자|예정",
                RegexOption.IGNORE_CASE,
            )
            private val statusHeader = Regex("status|state|상태|진행", RegexOption.IGNORE_CASE)

            fun detect(header: List<String>, rows: List<List<String>>): TaskColumns? {
                fun values(i: Int): List<String> =
                    rows.mapNotNull { it.getOrNull(i)?.trim()?.takeIf { v -> v.isNotEmpty() } }

                val candidates = header.indices.drop(1)
                val check = candidates.firstOrNull { i ->
                    val vs = values(i)
                    vs.isNotEmpty() && vs.all { it.lowercase() in setOf("yes", "no", "true", "false") }
                }
                val status = candidates.firstOrNull { i ->
                    statusHeader.containsMatchIn(header[i]) &&
                        values(i).any {
                            it.lowercase() in doneWords + progressWords ||
                                it.lowercase() in setOf("not started", "to do", "todo", "시작 전")
                        }
                }
                val date = candidates.firstOrNull { i ->
                    dateHeader.containsMatchIn(header[i]) && values(i).any { NotionImport.parseDate(it) != null }
                } ?: candidates.firstOrNull { i ->
                    val vs = values(i)
                    vs.isNotEmpty() && vs.all { NotionImport.parseDate(it) != null } &&
                        !Regex("created|edited|생성|편집|수정", RegexOption.IGNORE_CASE).containsMatchIn(header[i])
                }

                if (check == null && status == null && date == null) return null
                return TaskColumns(title = 0, date = date, check = check, status = status)
            }
        }
    }
}
