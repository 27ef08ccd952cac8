/*
 * Keeps all app data as one immutable AppData value in a state flow, read from a JSON file when
 * the store is built and written back after edits. Every mutation goes through update, which
 * applies a pure transform, drops results equal to the current value, schedules a debounced save
 * and, unless marked as from sync, signals the changes flow. The task, note, session, diet profile
 * and diet log helpers are small transforms over lists keyed by uid. The singleton accessor sets
 * up the blob store, builds the store, converts legacy pages, prunes unreferenced blobs and starts
 * a loop that keeps today's diet and study tasks present.
 */
package com.syremex.noteplanner.data

import android.content.Context
import com.syremex.noteplanner.ink.NotePages
import com.syremex.noteplanner.logic.Diet
import com.syremex.noteplanner.logic.Study
import com.syremex.noteplanner.model.AppData
import com.syremex.noteplanner.model.Dates
import com.syremex.noteplanner.model.DietLog
import com.syremex.noteplanner.model.DietProfile
import com.syremex.noteplanner.model.Note
import com.syremex.noteplanner.model.PomodoroSession
import com.syremex.noteplanner.model.TaskItem
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

/**
 * Single store for the app data.
 * State is kept in memory, writes are debounced (500ms) into a JSON file.
 */
class AppStore(private val file: File) {
    /**
     * Children start on the main dispatcher, so the ticker and debounced saves run on the main
     * thread, and the SupervisorJob stops one failed child from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * load() runs during construction: a missing file gives an empty AppData, and an unreadable
     * one is set aside first.
     */
    private val _data = MutableStateFlow(load())
    val data: StateFlow<AppData> = _data.asStateFlow()

    /** Emits on every change that did not come from sync. */
    private val _changes = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    /**
     * The one extra buffer slot lets tryEmit succeed without suspending. With no subscriber the
     * signal is simply discarded.
     */
    val changes: SharedFlow<Unit> = _changes

    /**
     * Holds the pending delayed write, which each new change cancels and replaces.
     */
    private var saveJob: Job? = null
    val current: AppData get() = _data.value

    /**
     * The equality check relies on data class equals, so a transform that changes nothing (such as
     * deleting an absent uid) triggers no save and no change signal.
     */
    fun update(fromSync: Boolean = false, transform: (AppData) -> AppData) {
        val newValue = transform(_data.value)
        if (newValue == _data.value) return
        _data.value = newValue
        scheduleSave()
        if (!fromSync) _changes.tryEmit(Unit)
    }

    // Tasks
    fun upsertTask(task: TaskItem, touch: Boolean = true) = update { d ->
        val t = if (touch) task.copy(updatedAt = Dates.now()) else task
        val i = d.tasks.indexOfFirst { it.uid == t.uid }
        // An existing uid is replaced at its index so list order is kept; a new uid is appended.
        // For tasks [a, b], upserting b replaces index 1, while upserting c gives [a, b, c].
        val list = if (i >= 0) d.tasks.toMutableList().also { it[i] = t } else d.tasks + t
        d.copy(tasks = list)
    }

    /**
     * An unknown uid does nothing. touch=false leaves updatedAt as the change lambda set it.
     */
    fun editTask(uid: String, change: (TaskItem) -> TaskItem) {
        val t = current.task(uid) ?: return
        upsertTask(change(t), touch = false)
    }

    fun deleteTask(uid: String) = update { d ->
        val me = d.task(uid) ?: return@update d
        // Deleting a project also removes its child tasks. Project p with children a and b gives
        // the removed set {a, b, p}.
        val removed = if (me.isProject) {
            d.tasks.filter { it.projectId == uid }.map { it.uid }.toSet() + uid
        } else setOf(uid)
        d.copy(tasks = d.tasks.filterNot { it.uid in removed })
    }

    // Notes
    fun upsertNote(note: Note, touch: Boolean = true) = update { d ->
        val n = if (touch) note.copy(updatedAt = Dates.now()) else note
        val i = d.notes.indexOfFirst { it.uid == n.uid }
        val list = if (i >= 0) d.notes.toMutableList().also { it[i] = n } else d.notes + n
        d.copy(notes = list)
    }

    fun editNote(uid: String, change: (Note) -> Note) {
        val n = current.note(uid) ?: return
        upsertNote(change(n), touch = false)
    }

    fun deleteNote(uid: String) = update { d ->
        d.copy(notes = d.notes.filterNot { it.uid == uid })
    }

    // Pomodoro
    fun addSession(session: PomodoroSession) = update { d -> d.copy(sessions = d.sessions + session) }
    fun deleteSession(uid: String) = update { d -> d.copy(sessions = d.sessions.filterNot { it.uid == uid }) }

    // ── Photo Blob Store
    /**
     * Converts legacy note pages that still contain "img" entries to the current format.
     * Runs at startup.
     */
    fun migratePages() {
        // A plain substring test on the raw page text is used to skip the whole pass when no note
        // has legacy entries.
        if (current.notes.none { it.pages?.contains("\"img\"") == true }) return
        update { d ->
            d.copy(notes = d.notes.map { n ->
                val converted = NotePages.migrateLegacy(n.pages)
                // A null result means the note needs no conversion, so it and its updatedAt stay
                // unchanged.
                if (converted != null) n.copy(pages = converted, updatedAt = Dates.now()) else n
            })
        }
    }

    /** Deletes blobs no longer referenced by note pages or diet log photos */
    fun cleanUnusedBlobs() {
        // While a set-aside unreadable data file exists, its blobs may still be needed, so none go.
        if (file.parentFile?.list()?.any { it.startsWith("${file.name}.broken-") } == true) return
        // The set of ids in use is the blob ids from every note's pages plus the non-empty diet
        // log photo ids.
        val used = current.notes.flatMap { NotePages.blobIds(it.pages) }.toSet() +
            current.dietLogs.map { it.photo }.filter { it.isNotEmpty() }
        BlobStore.removeUnused(used)
    }

    // Diet
    fun upsertDietProfile(profile: DietProfile, touch: Boolean = true) = update { d ->
        val v = if (touch) profile.copy(updatedAt = Dates.now()) else profile
        val i = d.diets.indexOfFirst { it.uid == v.uid }
        val list = if (i >= 0) d.diets.toMutableList().also { it[i] = v } else d.diets + v
        d.copy(diets = list)
    }

    fun deleteDietProfile(uid: String) = update { d -> d.copy(diets = d.diets.filterNot { it.uid == uid }) }

    fun upsertDietLog(log: DietLog, touch: Boolean = true) = update { d ->
        val v = if (touch) log.copy(updatedAt = Dates.now()) else log
        val i = d.dietLogs.indexOfFirst { it.uid == v.uid }
        val list = if (i >= 0) d.dietLogs.toMutableList().also { it[i] = v } else d.dietLogs + v
        d.copy(dietLogs = list)
    }

    fun deleteDietLog(uid: String) = update { d -> d.copy(dietLogs = d.dietLogs.filterNot { it.uid == uid }) }

    /**
     * Ensures today's diet task exists.
     */
    fun ensureDietTask() {
        val next = Diet.withTodayTask(current)
        // Identity comparison: the helper is expected to hand back the same instance when no task
        // needs adding.
        if (next === current) return
        // If the tasks are unchanged, apply it like a sync update so no change is emitted.
        update(fromSync = next.tasks == current.tasks) { next }
    }

    /**
     * Ensures today's study tasks exist.
     * The ticker re-checks whenever study slots change or the day rolls over.
     */
    fun ensureStudyTasks() {
        val next = Study.withTodayTasks(current)
        if (next === current) return
        // If only non-task fields differ, the change is applied as if from sync, so no change
        // signal is sent.
        update(fromSync = next.tasks == current.tasks) { next }
    }

    private fun startStudyTicker() {
        scope.launch {
            // Last-seen values, used so the ensure calls run only when their inputs change.
            var seenSlots: Any? = null
            var seenDay = 0L
            var seenDiet: Any? = null
            var seenDietAt = 0L
            while (true) {
                // Re-check the diet task when diets or logs change, or at least once a minute.
                val dietNow = listOf(current.diets, current.dietLogs)
                // When diets and logs are unchanged, the check still runs once 60 000 ms have
                // passed, which is about every twelfth 5-second pass.
                if (dietNow != seenDiet || Dates.now() - seenDietAt >= 60_000L) {
                    seenDiet = dietNow; seenDietAt = Dates.now()
                    // runCatching keeps an exception in task generation from ending the loop.
                    runCatching { ensureDietTask() }
                }
                // Re-check study tasks only when project slots change or the date rolled over.
                val slots = current.tasks.filter { it.isProject && it.studySlots.isNotEmpty() }
                    .map { listOf(it.uid, it.studySlots, it.dueDate, it.statusRaw) }
                val today = Dates.today()
                // The fingerprint covers each study project's uid, slots, due date and status, so
                // changing any of them, or a new day, triggers a re-check.
                if (slots != seenSlots || today != seenDay) {
                    seenSlots = slots; seenDay = today
                    runCatching { ensureStudyTasks() }
                }
                delay(5_000L)
            }
        }
    }

    private fun scheduleSave() {
        // Cancelling the previous job debounces writes. Three edits within 500 ms produce a single
        // write of the newest value.
        saveJob?.cancel()
        saveJob = scope.launch {
            delay(500)
            saveNow()
        }
    }

    /**
     * Synchronized so a direct call and the scheduled save cannot write the file at the same time.
     */
    @Synchronized
    fun saveNow() {
        // Serialises the value current at write time, not the value that scheduled the save.
        writeFileSafely(file, json.encodeToString(AppData.serializer(), _data.value))
    }

    private fun load(): AppData = try {
        if (file.exists()) json.decodeFromString(AppData.serializer(), file.readText()) else AppData()
    } catch (e: Exception) {
        // The unreadable file is renamed with a timestamp suffix so the next save does not
        // overwrite it.
        file.renameTo(File(file.parentFile, "${file.name}.broken-${System.currentTimeMillis()}"))
        AppData()
    }

    companion object {
        /**
         * Unknown keys in the file are ignored when loading, and fields with default values are
         * still written out.
         */
        val json = Json {
            ignoreUnknownKeys = true
            encodeDefaults = true
        }

        @Volatile
        private var instance: AppStore? = null
        /**
         * Double-checked locking on the volatile field, so only one store is ever built.
         */
        fun get(context: Context): AppStore = instance ?: synchronized(this) {
            instance ?: run {
                BlobStore.init(context)
                AppStore(File(context.applicationContext.filesDir, "noteplanner.json"))
                    .also {
                        // Migration runs before blob cleanup, so the cleanup sees pages in their
                        // converted form. A cleanup failure is caught so it cannot block startup.
                        instance = it
                        it.migratePages()
                        runCatching { it.cleanUnusedBlobs() }
                        it.startStudyTicker()
                    }
            }
        }
    }
}
