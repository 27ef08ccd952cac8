/*
 * Turns local tasks, notes, pomodoro sessions, diet profiles and diet logs into compact JSON
 * payloads, hashes them for change detection, and merges incoming sync records back into AppData.
 * Encoding builds objects through obj, so keys come out sorted and null fields are left out, which
 * keeps equal content byte-identical. snapshot serializes each record once and pairs the text with
 * its SHA-256. apply works in two passes: it picks one record per key, then applies each by
 * timestamp, and it returns the new AppData with the keys it applied. Each type string written by
 * snapshot must match a branch in apply.
 */
package com.syremex.noteplanner.sync

import com.syremex.noteplanner.data.BlobStore
import com.syremex.noteplanner.model.AppData
import com.syremex.noteplanner.model.Dates
import com.syremex.noteplanner.model.DietKind
import com.syremex.noteplanner.model.DietLog
import com.syremex.noteplanner.model.DietProfile
import com.syremex.noteplanner.model.MealItem
import com.syremex.noteplanner.model.Note
import com.syremex.noteplanner.model.PomodoroSession
import com.syremex.noteplanner.model.StudySlot
import com.syremex.noteplanner.model.Subtask
import com.syremex.noteplanner.model.TaskItem
import com.syremex.noteplanner.model.newId
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.JsonUnquotedLiteral
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import java.math.BigDecimal
import java.security.MessageDigest

/**
 * Turns local records into sync payloads (fixed field names, dates in seconds, sorted keys and
 * arrays) and merges received records back into the local data.
 */
object SyncMapper {
    /**
     * Shared parser for every incoming payload string; only parseToJsonElement is used on it, so
     * all keys stay in the parsed tree.
     */
    private val json = Json { ignoreUnknownKeys = true }

    // ---------------- Feld-Helfer ----------------

    /** A date as seconds (through [Dates.toSeconds]), without needless decimal places. */
    private fun seconds(ms: Long): JsonElement =
        JsonUnquotedLiteral(BigDecimal.valueOf(Dates.toSeconds(ms)).stripTrailingZeros().toPlainString())

    /** A number without a forced floating-point form (72.5 -> "72.5", 86400 -> "86400"). */
    private fun number(value: Double): JsonElement =
        JsonUnquotedLiteral(BigDecimal.valueOf(value).stripTrailingZeros().toPlainString())

    /** An object whose null fields are left out; keys sorted. */
    private fun obj(vararg pairs: Pair<String, JsonElement?>): JsonObject =
        JsonObject(pairs.filter { it.second != null }.sortedBy { it.first }.associate { it.first to it.second!! })

    /** Reads the text field `pages` from a payload string, otherwise null. */
    fun pagesOf(data: String?): String? {
        // A cheap substring test skips parsing when the key cannot be present; a payload that
        // merely mentions "pages" inside some text is still parsed fully.
        if (data == null || !data.contains("\"pages\"")) return null
        // Malformed JSON, or a top-level value that is not an object, makes jsonObject throw,
        // which runCatching turns into null; a numeric or JSON-null pages value also gives null
        // because isString fails.
        return runCatching {
            (json.parseToJsonElement(data).jsonObject["pages"] as? JsonPrimitive)
                ?.takeIf { s -> s.isString }?.content
        }.getOrNull()
    }

    /** Reads the photo id from a payload string, otherwise null. */
    fun photoOf(data: String?): String? {
        // Same prefilter as pagesOf; an id that parses but fails BlobStore.isValidId gives null,
        // like an absent key.
        if (data == null || !data.contains("\"photo\"")) return null
        // Return only ids that BlobStore accepts as valid.
        return runCatching {
            (json.parseToJsonElement(data).jsonObject["photo"] as? JsonPrimitive)
                ?.takeIf { s -> s.isString }?.content
        }.getOrNull()?.takeIf(BlobStore::isValidId)
    }

    /** SHA-256, hex-encoded. */
    private fun sha256(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray())
            .joinToString("") { "%02x".format(it) }

    // ---------------- Encoding (local data -> wire payload) ----------------

    fun taskPayload(t: TaskItem): JsonObject = obj(
        "title" to JsonPrimitive(t.title),
        "note" to JsonPrimitive(t.note),
        "dueDate" to t.dueDate?.let { seconds(it) },
        "priority" to JsonPrimitive(t.priorityRaw),
        "status" to JsonPrimitive(t.statusRaw),
        "isProject" to JsonPrimitive(t.isProject),
        "repeatType" to JsonPrimitive(t.repeatRaw),
        "repeatInterval" to JsonPrimitive(t.repeatInterval),
        "alertDate" to t.alertDate?.let { seconds(it) },
        "sortOrder" to number(t.sortOrder),
        "createdAt" to seconds(t.createdAt),
        "completedAt" to t.completedAt?.let { seconds(it) },
        "subtasks" to JsonArray(t.subtasks.map { st ->
            obj("id" to JsonPrimitive(st.id), "title" to JsonPrimitive(st.title), "done" to JsonPrimitive(st.done))
        }),
        "projectID" to t.projectId?.let { JsonPrimitive(it) },
        "hasDueTime" to (if (t.hasDueTime) JsonPrimitive(true) else null),
        "blockMinutes" to (if (t.blockMinutes > 0) JsonPrimitive(t.blockMinutes) else null),
        "colorHex" to (if (t.colorHex.isNotEmpty()) JsonPrimitive(t.colorHex) else null),
        "studySlots" to (if (t.studySlots.isNotEmpty()) JsonArray(t.studySlots.map { slot ->
            obj("days" to JsonArray(slot.days.sorted().map { JsonPrimitive(it) }),
                "start" to JsonPrimitive(slot.start),
                "minutes" to JsonPrimitive(slot.minutes),
                "from" to slot.from?.let { JsonPrimitive(it) })
        }) else null),
        "progressDone" to (if (t.progressDone != 0) JsonPrimitive(t.progressDone) else null),
        "progressTotal" to (if (t.progressTotal != 0) JsonPrimitive(t.progressTotal) else null),
        "progressUnit" to (if (t.progressUnit.isNotEmpty()) JsonPrimitive(t.progressUnit) else null),
        "noteIDs" to (if (t.noteIds.isNotEmpty()) JsonArray(t.noteIds.map { JsonPrimitive(it) }) else null),
    )

    /**
     * Empty drawing, strokes or pages are left out just like null ones, so parseNote reads both
     * back as null.
     */
    fun notePayload(n: Note): JsonObject = obj(
        "title" to JsonPrimitive(n.title),
        "content" to JsonPrimitive(n.content),
        "date" to seconds(n.date),
        "isPinned" to JsonPrimitive(n.isPinned),
        "createdAt" to seconds(n.createdAt),
        "drawing" to n.drawing?.takeIf { it.isNotEmpty() }?.let { JsonPrimitive(it) },
        "strokes" to n.strokes?.takeIf { it.isNotEmpty() }?.let { JsonPrimitive(it) },
        "isDaily" to (if (n.isDaily) JsonPrimitive(true) else null),
        "pages" to n.pages?.takeIf { it.isNotEmpty() }?.let { JsonPrimitive(it) },
    )

    /**
     * An empty taskId is left out, and parseSession maps a missing key back to an empty string, so
     * the round trip is symmetric.
     */
    fun sessionPayload(s: PomodoroSession): JsonObject = obj(
        "title" to JsonPrimitive(s.title),
        "startDate" to seconds(s.startDate),
        "endDate" to seconds(s.endDate),
        "focusSeconds" to JsonPrimitive(s.focusSeconds),
        "completed" to JsonPrimitive(s.completed),
        "taskID" to (if (s.taskId.isNotEmpty()) JsonPrimitive(s.taskId) else null),
    )

    /**
     * dayWorkouts keys are turned into strings with toString and then sorted as strings by obj, so
     * "10" would come before "2"; workoutDays is sorted numerically before encoding.
     */
    fun dietPayload(d: DietProfile): JsonObject = obj(
        "sex" to JsonPrimitive(d.sexRaw),
        "birthYear" to JsonPrimitive(d.birthYear),
        "heightCm" to number(d.heightCm),
        "startWeight" to number(d.startWeight),
        "goalWeight" to number(d.goalWeight),
        "startDate" to seconds(d.startDate),
        "endDate" to seconds(d.endDate),
        "activity" to JsonPrimitive(d.activityRaw),
        "workoutDays" to JsonArray(d.workoutDays.sorted().map { JsonPrimitive(it) }),
        "workoutStart" to JsonPrimitive(d.workoutStart),
        "workout" to JsonPrimitive(d.workoutRaw),
        "makesTasks" to JsonPrimitive(d.makesTasks),
        "createdAt" to seconds(d.createdAt),
        "intensity" to JsonPrimitive(d.intensityRaw),
        "dayWorkouts" to (if (d.dayWorkouts.isNotEmpty()) obj(
            *d.dayWorkouts.entries.map { (k, v) -> k.toString() to JsonPrimitive(v) }.toTypedArray(),
        ) else null),
    )

    /**
     * Diet log fields differ by kind, so the kind decides which optional fields appear; macro
     * grams, title, source and comment are only written when non-empty or positive.
     */
    fun dietLogPayload(l: DietLog): JsonObject {
        // kindRaw 1 selects the meal shape, with kcal and meal written and weight left out; any
        // other kind writes weight and leaves out kcal and meal. For example, kind 1 with kcal 450
        // encodes "kcal":450 and no weight key.
        val isMeal = l.kindRaw == DietKind.MEAL.raw
        return obj(
            "kind" to JsonPrimitive(l.kindRaw),
            "date" to seconds(l.date),
            "weight" to (if (isMeal) null else number(l.weight)),
            "kcal" to (if (isMeal) JsonPrimitive(l.kcal) else null),
            "title" to (if (l.title.isNotEmpty()) JsonPrimitive(l.title) else null),
            "items" to (if (l.items.isNotEmpty()) JsonArray(l.items.map { item ->
                obj("name" to JsonPrimitive(item.name), "amount" to JsonPrimitive(item.amount), "kcal" to JsonPrimitive(item.kcal))
            }) else null),
            "meal" to (if (isMeal) JsonPrimitive(l.mealRaw) else null),
            "carbsG" to (if (l.carbsG > 0) JsonPrimitive(l.carbsG) else null),
            "proteinG" to (if (l.proteinG > 0) JsonPrimitive(l.proteinG) else null),
            "fatG" to (if (l.fatG > 0) JsonPrimitive(l.fatG) else null),
            "source" to (if (l.source.isNotEmpty()) JsonPrimitive(l.source) else null),
            "comment" to (if (l.comment.isNotEmpty()) JsonPrimitive(l.comment) else null),
            "createdAt" to seconds(l.createdAt),
            // Only the photo id, and only when BlobStore accepts it as valid.
            "photo" to (if (BlobStore.isValidId(l.photo)) JsonPrimitive(l.photo) else null),
        )
    }

    /**
     * Content-equality snapshot of every syncable local record.
     * Key = SyncRecord.key; value = (record, SHA-256 of the payload).
     */
    fun snapshot(data: AppData): Map<String, LocalRecord> {
        // Keyed by SyncRecord.key, so two local records of the same type and uid leave only the
        // later one.
        val out = HashMap<String, LocalRecord>()

        // Serializes once and stores that same text both as the record data and as the hash input,
        // so the hash always matches the exact bytes that would be sent.
        fun add(type: String, id: String, updatedAt: Long, payload: JsonObject) {
            // Sorted keys from obj make equal content give equal text and hash; arrays such as
            // subtasks and noteIDs keep list order, so reordering them alone changes the hash.
            val text = payload.toString()
            // Local records are never marked deleted here; updatedAt is stored unchanged, only
            // widened to Double.
            val rec = SyncRecord(type, id, updatedAt.toDouble(), false, text)
            out[rec.key] = LocalRecord(rec, sha256(text))
        }
        // These type strings must match the branches in apply, or remote records of that type are
        // ignored on merge.
        data.tasks.forEach { add("task", it.uid, it.updatedAt, taskPayload(it)) }
        data.notes.forEach { add("note", it.uid, it.updatedAt, notePayload(it)) }
        data.sessions.forEach { add("pomodoro", it.uid, it.updatedAt, sessionPayload(it)) }
        data.diets.forEach { add("diet", it.uid, it.updatedAt, dietPayload(it)) }
        data.dietLogs.forEach { add("dietlog", it.uid, it.updatedAt, dietLogPayload(it)) }
        return out
    }

    // ---------------- Decoding (wire payload -> local data) ----------------

    private fun str(p: JsonObject, k: String) = (p[k] as? JsonPrimitive)?.takeIf { it.isString }?.content
    /**
     * doubleOrNull reads the primitive's content, so a quoted number is accepted too; a missing
     * key, an object or an array gives null.
     */
    private fun num(p: JsonObject, k: String) = (p[k] as? JsonPrimitive)?.doubleOrNull
    /**
     * intOrNull accepts only whole-number text, so 3.0 or 72.5 give null and the caller's default
     * applies.
     */
    private fun int(p: JsonObject, k: String) = (p[k] as? JsonPrimitive)?.intOrNull
    /**
     * Accepts only literal true or false content; anything else gives null.
     */
    private fun bool(p: JsonObject, k: String) = (p[k] as? JsonPrimitive)?.booleanOrNull
    /**
     * Treats the value as seconds and converts it with Dates.fromSeconds; missing or non-numeric
     * values give null, which callers replace with a fallback or use to reject the record.
     */
    private fun date(p: JsonObject, k: String) = num(p, k)?.let { Dates.fromSeconds(it) }

    /**
     * Returns null when title is missing or not a string, and apply then skips the record without
     * touching local data. The other fields get defaults, for example repeatInterval 1 and
     * sortOrder 0.0.
     */
    private fun parseTask(id: String, updatedAt: Long, p: JsonObject): TaskItem? {
        // Both the key check and str must succeed; a numeric title counts as missing.
        val title = p["title"]?.let { str(p, "title") } ?: return null
        return TaskItem(
            uid = id,
            title = title,
            note = str(p, "note").orEmpty(),
            dueDate = date(p, "dueDate"),
            priorityRaw = int(p, "priority") ?: 0,
            statusRaw = int(p, "status") ?: 0,
            isProject = bool(p, "isProject") ?: false,
            repeatRaw = int(p, "repeatType") ?: 0,
            repeatInterval = int(p, "repeatInterval") ?: 1,
            alertDate = date(p, "alertDate"),
            sortOrder = num(p, "sortOrder") ?: 0.0,
            createdAt = date(p, "createdAt") ?: updatedAt,
            updatedAt = updatedAt,
            completedAt = date(p, "completedAt"),
            subtasks = (p["subtasks"] as? JsonArray)?.mapNotNull { el ->
                val o = el as? JsonObject ?: return@mapNotNull null
                // A subtask without a string id gets a fresh newId, so decoding the same payload
                // twice gives different subtask ids.
                Subtask(str(o, "id") ?: newId(), str(o, "title").orEmpty(), bool(o, "done") ?: false)
            } ?: emptyList(),
            hasDueTime = bool(p, "hasDueTime") ?: false,
            blockMinutes = int(p, "blockMinutes") ?: 0,
            colorHex = str(p, "colorHex").orEmpty(),
            projectId = str(p, "projectID"),
            studySlots = (p["studySlots"] as? JsonArray)?.mapNotNull { el ->
                val o = el as? JsonObject ?: return@mapNotNull null
                // Days outside 1..7 and repeats are dropped, then sorted; for example [7,3,3,9]
                // becomes [3,7].
                val days = (o["days"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.intOrNull }
                    ?.filter { it in 1..7 }?.distinct()?.sorted().orEmpty()
                // A slot missing start or minutes falls back to 0 and 30.
                StudySlot(days, int(o, "start") ?: 0, int(o, "minutes") ?: 30, str(o, "from"))
            } ?: emptyList(),
            progressDone = int(p, "progressDone") ?: 0,
            progressTotal = int(p, "progressTotal") ?: 0,
            progressUnit = str(p, "progressUnit").orEmpty(),
            noteIds = (p["noteIDs"] as? JsonArray)
                ?.mapNotNull { (it as? JsonPrimitive)?.takeIf { v -> v.isString }?.content }
                ?.distinct().orEmpty(),
        )
    }

    /**
     * Only title is required; date and createdAt fall back to the record's updatedAt.
     */
    private fun parseNote(id: String, updatedAt: Long, p: JsonObject): Note? {
        val title = str(p, "title") ?: return null
        return Note(
            uid = id,
            title = title,
            content = str(p, "content").orEmpty(),
            date = date(p, "date") ?: updatedAt,
            isPinned = bool(p, "isPinned") ?: false,
            drawing = str(p, "drawing"),
            strokes = str(p, "strokes"),
            isDaily = bool(p, "isDaily") ?: false,
            pages = str(p, "pages"),
            createdAt = date(p, "createdAt") ?: updatedAt,
            updatedAt = updatedAt,
        )
    }

    private fun parseSession(id: String, updatedAt: Long, p: JsonObject): PomodoroSession? {
        // Checks that title is a string before building; the value is then read again below.
        str(p, "title") ?: return null
        return PomodoroSession(
            uid = id,
            title = str(p, "title").orEmpty(),
            startDate = date(p, "startDate") ?: updatedAt,
            endDate = date(p, "endDate") ?: updatedAt,
            focusSeconds = int(p, "focusSeconds") ?: 0,
            completed = bool(p, "completed") ?: false,
            taskId = str(p, "taskID").orEmpty(),
            updatedAt = updatedAt,
        )
    }

    /**
     * A diet profile without both startDate and endDate is rejected; every other field has a
     * default, such as birthYear 1990, height 170.0 and makesTasks true.
     */
    private fun parseDiet(id: String, updatedAt: Long, p: JsonObject): DietProfile? {
        val start = date(p, "startDate") ?: return null
        val end = date(p, "endDate") ?: return null
        // workoutStart defaults to 19 * 60 = 1140, and the days are cleaned the same way as
        // study-slot days.
        return DietProfile(
            uid = id,
            sexRaw = int(p, "sex") ?: 0,
            birthYear = int(p, "birthYear") ?: 1990,
            heightCm = num(p, "heightCm") ?: 170.0,
            startWeight = num(p, "startWeight") ?: 70.0,
            goalWeight = num(p, "goalWeight") ?: 65.0,
            startDate = start,
            endDate = end,
            activityRaw = int(p, "activity") ?: 1,
            workoutDays = (p["workoutDays"] as? JsonArray)
                ?.mapNotNull { (it as? JsonPrimitive)?.intOrNull }
                ?.filter { it in 1..7 }?.distinct()?.sorted().orEmpty(),
            workoutStart = int(p, "workoutStart") ?: 19 * 60,
            workoutRaw = int(p, "workout") ?: 0,
            intensityRaw = int(p, "intensity") ?: 1,
            dayWorkouts = (p["dayWorkouts"] as? JsonObject)?.entries?.mapNotNull { (k, v) ->
                val day = k.toIntOrNull() ?: return@mapNotNull null
                // Entries whose key is not an integer, or whose value is not an integer, are
                // dropped; for example {"2":1,"x":3} becomes {2=1}.
                val raw = (v as? JsonPrimitive)?.intOrNull ?: return@mapNotNull null
                // The pairs are collected into a map and then a sorted map, so a repeated day
                // keeps the last pair read.
                day to raw
            }?.toMap()?.toSortedMap().orEmpty(),
            makesTasks = bool(p, "makesTasks") ?: true,
            createdAt = date(p, "createdAt") ?: updatedAt,
            updatedAt = updatedAt,
        )
    }

    private fun parseDietLog(id: String, updatedAt: Long, p: JsonObject): DietLog? {
        // A record without an integer kind is rejected before any field is built.
        int(p, "kind") ?: return null
        return DietLog(
            uid = id,
            kindRaw = int(p, "kind") ?: return null,
            date = date(p, "date") ?: updatedAt,
            weight = num(p, "weight") ?: 0.0,
            kcal = int(p, "kcal") ?: 0,
            title = str(p, "title").orEmpty(),
            items = (p["items"] as? JsonArray)?.mapNotNull { el ->
                val o = el as? JsonObject ?: return@mapNotNull null
                // Meal items without a string name are dropped; amount and kcal default to an
                // empty string and 0.
                MealItem(str(o, "name") ?: return@mapNotNull null, str(o, "amount").orEmpty(), int(o, "kcal") ?: 0)
            } ?: emptyList(),
            mealRaw = int(p, "meal") ?: 0,
            carbsG = int(p, "carbsG") ?: 0,
            proteinG = int(p, "proteinG") ?: 0,
            fatG = int(p, "fatG") ?: 0,
            source = str(p, "source").orEmpty(),
            comment = str(p, "comment").orEmpty(),
            // Invalid photo ids are dropped instead of rejecting the whole record.
            photo = str(p, "photo")?.takeIf(BlobStore::isValidId).orEmpty(),
            createdAt = date(p, "createdAt") ?: updatedAt,
            updatedAt = updatedAt,
        )
    }

    /** Applies all remote changes in order — last write wins by updatedAt, and on a tie the remote record wins. */
    fun apply(remote: List<SyncRecord>, data: AppData): Pair<AppData, Set<String>> {
        // Within a batch the newest entry (highest seq) per record key counts;
        // an older entry may not override a newer one.
        val latest = HashMap<String, SyncRecord>()
        // A null seq counts as 0, and with equal seq the later entry in the list replaces the
        // earlier one because the comparison is <=.
        for (r in remote) {
            val prev = latest[r.key]
            if (prev == null || (prev.seq ?: 0) <= (r.seq ?: 0)) latest[r.key] = r
        }
        // An empty batch returns the input data unchanged with no applied keys.
        if (latest.isEmpty()) return data to emptySet()

        // Indexing by uid lets each record replace or remove in place; associateBy keeps
        // first-seen order, and a duplicated local uid keeps the last one.
        val tasks = data.tasks.associateBy { it.uid }.toMutableMap()
        val notes = data.notes.associateBy { it.uid }.toMutableMap()
        val sessions = data.sessions.associateBy { it.uid }.toMutableMap()
        val diets = data.diets.associateBy { it.uid }.toMutableMap()
        val dietLogs = data.dietLogs.associateBy { it.uid }.toMutableMap()
        // Collects the keys of records that changed or confirmed local state, deletions included;
        // records that were skipped or failed to parse stay out.
        val applied = HashSet<String>()

        // Each key appears once here, so the order only matters between records; a task deletion
        // clears projectId only on the tasks present at that moment.
        for (r in latest.values.sortedBy { it.updatedAt }) {
            // Remote timestamps are Double and are rounded to compare with local Long values;
            // 1700.5 becomes 1701.
            val updatedAt = Math.round(r.updatedAt)
            // Null data, bad JSON or a non-object top level all give a null payload; deletions do
            // not need one.
            val payload = r.data?.let { runCatching { json.parseToJsonElement(it).jsonObject }.getOrNull() }

            // Record types with no branch are ignored and never reported as applied.
            when (r.type) {
                "diet" -> {
                    val existing = diets[r.id]
                    // Only a strictly newer local record blocks the remote one, so on equal
                    // timestamps the remote record wins.
                    if (existing != null && existing.updatedAt > updatedAt) continue
                    // A deletion is reported as applied even when no local record existed.
                    if (r.deleted) { diets.remove(r.id); applied += r.key; continue }
                    // Without a payload, or when parseDiet returns null, the local record stays
                    // and the key is not applied.
                    val p = payload ?: continue
                    diets[r.id] = parseDiet(r.id, updatedAt, p) ?: continue
                    applied += r.key
                }
                "note" -> {
                    val existing = notes[r.id]
                    if (existing != null && existing.updatedAt > updatedAt) continue
                    if (r.deleted) { notes.remove(r.id); applied += r.key; continue }
                    val p = payload ?: continue
                    notes[r.id] = parseNote(r.id, updatedAt, p) ?: continue
                    applied += r.key
                }
                "task" -> {
                    val existing = tasks[r.id]
                    // Same guard as the other types: a local task with a larger updatedAt keeps
                    // this remote record from applying.
                    if (existing != null && existing.updatedAt > updatedAt) continue
                    if (r.deleted) {
                        if (existing != null) {
                            // Child tasks that point at the deleted task lose their projectId
                            // before it is removed; for example, deleting p turns any task with
                            // projectId p into one with null.
                            tasks.replaceAll { _, t -> if (t.projectId == r.id) t.copy(projectId = null) else t }
                            tasks.remove(r.id)
                        }
                        // Counted as applied even if no local task existed, so that record is not
                        // reported again.
                        applied += r.key; continue
                    }
                    val p = payload ?: continue
                    // A parse failure keeps the existing local task; a successful parse replaces
                    // it whole, including its subtasks and study slots.
                    tasks[r.id] = parseTask(r.id, updatedAt, p) ?: continue
                    applied += r.key
                }
                "pomodoro" -> {
                    val existing = sessions[r.id]
                    if (existing != null && existing.updatedAt > updatedAt) continue
                    if (r.deleted) { sessions.remove(r.id); applied += r.key; continue }
                    val p = payload ?: continue
                    // Same pattern as the other types: missing or unparsable sessions leave local
                    // data and applied unchanged.
                    sessions[r.id] = parseSession(r.id, updatedAt, p) ?: continue
                    applied += r.key
                }
                "dietlog" -> {
                    val existing = dietLogs[r.id]
                    if (existing != null && existing.updatedAt > updatedAt) continue
                    if (r.deleted) { dietLogs.remove(r.id); applied += r.key; continue }
                    val p = payload ?: continue
                    // parseDietLog reads the photo id through BlobStore.isValidId, so an invalid
                    // photo still lets the log be applied.
                    dietLogs[r.id] = parseDietLog(r.id, updatedAt, p) ?: continue
                    applied += r.key
                }
            }
        }

        // For tasks applied in this pass, a projectId is set to null
        // when it points to no existing project record.
        val projectIds = tasks.values.filter { it.isProject }.map { it.uid }.toSet()
        // Only isProject tasks count as valid targets, so a projectId that points at a plain task
        // is also cleared.
        val cleaned = tasks.values.map { task ->
            val pid = task.projectId
            // Only tasks applied in this run are cleaned; for example, an applied task:a with
            // projectId q, where q is missing or not a project, gets null, while an untouched
            // local task with the same reference keeps it.
            if (pid != null && pid !in projectIds && ("task:${task.uid}") in applied) task.copy(projectId = null) else task
        }

        // Fields of AppData other than these five lists are kept as they are; each list follows
        // map order, with existing uids in their original order and new ones appended.
        val merged = data.copy(
            tasks = cleaned,
            notes = notes.values.toList(),
            sessions = sessions.values.toList(),
            diets = diets.values.toList(),
            dietLogs = dietLogs.values.toList(),
        )
        // The caller gets the merged data and the set of applied keys for those records.
        return merged to applied
    }

}
