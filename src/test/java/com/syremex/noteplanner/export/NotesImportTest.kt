/*
 * Runs the PDF and Notion imports through the same calls NotesPane uses. They work against one
 * store and BlobStore in a temporary directory, with the working and message states a screen would
 * observe. An import shows progress in working, which is back to null when it finishes, and
 * reports its result or failure in message. The Notion import runs in two steps: NotionImportTask
 * fills a plan, and the test then applies that plan to the store itself.
 */
package com.syremex.noteplanner.export

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import com.syremex.noteplanner.data.AppStore
import com.syremex.noteplanner.data.BlobStore
import com.syremex.noteplanner.ink.NotePages
import com.syremex.noteplanner.logic.NotionImport
import com.syremex.noteplanner.ui.NotionImportTask
import com.syremex.noteplanner.ui.UiState
import com.syremex.noteplanner.ui.importPdfNotes
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage

/** The settings' NOTES imports, driven the way NotesPane drives them. */
class NotesImportTest {
    private val dir: File = Files.createTempDirectory("np-import").toFile()
    private val ctx = Context(dir).also { BlobStore.init(it) }
    private val store = AppStore(File(dir, "data.json"))
    private val working = mutableStateOf<String?>(null)
    private val message = mutableStateOf<String?>(null)

    /**
     * Builds a PDF with the given number of blank pages.
     */
    private fun pdf(pages: Int): ByteArray = PDDocument().use { d ->
        repeat(pages) { d.addPage(PDPage()) }
        ByteArrayOutputStream().also { d.save(it) }.toByteArray()
    }

    @Test
    fun `a PDF becomes notes of at most ten pages, and a broken one only a message`(): Unit = runBlocking {
        val ui = UiState()
        // Twelve pages are split into notes of ten and two pages, titled from the file name with a
        // part counter.
        importPdfNotes(ctx, pdf(12), this, working, "강의.pdf", store, ui, message)
        val notes = store.current.notes
        assertEquals(listOf("강의 (1/2)", "강의 (2/2)"), notes.map { it.title })
        assertEquals(listOf(10, 2), notes.map { NotePages.parse(it.pages).size })
        // The rendered page image is kept with the page.
        assertTrue(NotePages.imageBytes(NotePages.parse(notes[1].pages)[0])!!.isNotEmpty())
        // The first note created is opened.
        assertEquals(notes[0].uid, ui.openNoteId)
        assertEquals("노트 2개를 만들었습니다 (12쪽)", message.value)
        assertNull(working.value)

        // Bytes that are not a PDF produce only a message and no new note.
        importPdfNotes(ctx, "not a pdf".toByteArray(), this, working, "x.pdf", store, ui, message)
        assertTrue(message.value!!.startsWith("PDF를 가져오지 못했습니다"))
        assertEquals(2, store.current.notes.size)
    }

    /**
     * Each pair becomes one zip entry with that name and text.
     */
    private fun zip(vararg files: Pair<String, String>): ByteArray = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { z ->
            files.forEach { (name, text) -> z.putNextEntry(ZipEntry(name)); z.write(text.toByteArray()); z.closeEntry() }
        }
    }.toByteArray()

    @Test
    fun `a Notion zip imports its page and database once, and a second time skips them`(): Unit = runBlocking {
        // This id is appended to every exported file name, and the imported titles come out
        // without it.
        val id = " 0123456789abcdef0123456789abcdef"
        val bytes = zip(
            "회의록$id.md" to "# 회의록\n\n다음 주 [할 일](할%20일$id.csv) 정리",
            "할 일$id.csv" to "Name,Status,Due\n보고서,Done,2025-06-10\n발표 준비,Not started,2025-06-12 3:00 PM\n",
            "할 일$id/보고서 11112222333344445555666677778888.md" to "# 보고서\n\nStatus: Done\n\n초안 메모",
        )
        assertFalse(NotionImport.isZip("plain text".toByteArray()))
        assertTrue(NotionImport.isZip(bytes))
        val plan = mutableStateOf<NotionImport.Plan?>(null)
        // The task is invoked like a function and leaves its result in plan.
        NotionImportTask(bytes, store, working, message, plan)()
        val p = plan.value!!
        assertEquals("노트 1개 · 할 일 2개 (프로젝트 1개)", p.summary)
        store.update { NotionImport.apply(p, it) }

        val data = store.current
        // The link to the database becomes a wiki link by the database's title.
        assertEquals("다음 주 [[할 일]] 정리", data.notes.single { it.title == "회의록" }.content)
        val project = data.projects.single()
        assertEquals("할 일", project.title)
        val tasks = data.projectTasks(project.uid)
        assertEquals(listOf("보고서", "발표 준비"), tasks.map { it.title })
        // The body of the row's page becomes the task's note.
        assertTrue(tasks[0].isDone && tasks[0].note == "초안 메모")
        // A due value with a time of day sets hasDueTime, and "Not started" leaves the task open.
        assertTrue(tasks[1].hasDueTime && !tasks[1].isDone)

        plan.value = null
        // Importing the same zip again finds all three items already present, so it makes no plan
        // and only reports their count.
        NotionImportTask(bytes, store, working, message, plan)()
        assertNull(plan.value)
        assertEquals("가져올 페이지가 없습니다 (이미 있는 3개)", message.value)
        assertNull(working.value)
    }
}
