/*
 * Builds export files for notes (PDF, Markdown, PNG or JPEG renderings of the handwriting layer,
 * and a ZIP backup of every note plus the task list) in a scratch folder under the cache
 * directory. It then lets the user copy one of them out through a desktop save dialog. Every
 * public builder calls exportDir first, which empties that folder, so the next export deletes a
 * File returned earlier; share has to run before another export starts. The image helpers paint
 * ink with InkPainter onto a white Skia raster surface, scaling dp coordinates and using ty to
 * shift a chosen slice to the canvas top.
 */
package com.syremex.noteplanner.export

import android.content.Context

import androidx.compose.ui.graphics.asComposeCanvas

import com.syremex.noteplanner.ink.InkDrawing
import com.syremex.noteplanner.ink.InkFormat
import com.syremex.noteplanner.ink.InkPainter
import com.syremex.noteplanner.ink.NotePage
import com.syremex.noteplanner.ink.NotePages
import com.syremex.noteplanner.model.AppData
import com.syremex.noteplanner.model.Dates
import com.syremex.noteplanner.model.Note

import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

import kotlin.math.max

import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Image
import org.jetbrains.skia.Rect
import org.jetbrains.skia.Surface

/** 노트 내보내기 — 데스크톱은 파일로 만든 뒤 시스템 파일 선택창으로 저장한다. */
object NoteExport {

    /** 문자열로 저장된 스트로크를 파싱한다. 없거나 비면 null. */
    fun inkOf(note: Note): InkDrawing? =
        InkFormat.parse(note.strokes)?.takeIf { !it.isEmpty }

    /** 내보낼 파일을 만들 작업 폴더를 새로 만든다. */
    private fun exportDir(context: Context): File {
        // Because the folder is wiped on every call, only the most recent export survives; if
        // listFiles returns null, nothing is deleted.
        return File(context.cacheDir, "exports").apply {
            mkdirs()
            // 이전에 만든 파일은 모두 지운다.
            listFiles()?.forEach { it.delete() }
        }
    }

    fun pdf(context: Context, note: Note, includeText: Boolean = true): File {
        val title = BackupFormat.noteBaseName(note)
        // The suffix keeps the handwriting-only PDF from taking the same name as the full one.
        val name = if (includeText) "$title.pdf" else "$title (손글씨).pdf"
        val file = File(exportDir(context), name)
        NotePdf.write(context, note, includeText, file)
        return file
    }

    fun markdown(context: Context, note: Note): File {
        val file = File(exportDir(context), "${BackupFormat.noteBaseName(note)}.md")
        file.writeText(BackupFormat.noteMarkdown(note))
        return file
    }

    /** 손글씨 레이어를 흰 배경의 PNG 로 만든다. 그릴 것이 없으면 null. */
    internal fun inkPng(ink: InkDrawing): ByteArray? {
        val bounds = ink.bounds() ?: return null
        val pad = 8f
        val scale = 2f
        // Size comes from bounds[2] and bounds[3], floored at 1, plus padding on both sides, then
        // doubled; for example 300 becomes (300 + 16) * 2 = 632 px. Width is capped at 4000 and
        // height at 16000.
        val w = ((max(bounds[2], 1f) + pad * 2) * scale).toInt().coerceIn(1, 4000)
        val h = ((max(bounds[3], 1f) + pad * 2) * scale).toInt().coerceIn(1, 16000)
        val surface = Surface.makeRasterN32Premul(w, h)
        surface.canvas.clear(0xFFFFFFFF.toInt())
        InkPainter(null).draw(surface.canvas.asComposeCanvas(), ink, scale)
        return surface.makeImageSnapshot().encodeToData(EncodedImageFormat.PNG)?.bytes
    }

    /** 집필면 한 장 + 그 위의 손글씨를 JPEG 로 만든다. */
    internal fun pageJpeg(page: NotePage, ink: InkDrawing, top: Float): ByteArray? {
        // Yields null when the page has no image bytes or they fail to decode, because runCatching
        // swallows the decode exception.
        val src = NotePages.imageBytes(page)?.let {
            runCatching { Image.makeFromEncoded(it) }.getOrNull()
        } ?: return null
        val scale = 2f
        // For example, page.w 400 gives 800 px. The page image is stretched over the whole surface
        // whatever its own aspect ratio.
        val w = (page.w * scale).toInt().coerceIn(1, 4000)
        val h = (page.h * scale).toInt().coerceIn(1, 8000)
        val surface = Surface.makeRasterN32Premul(w, h)
        surface.canvas.clear(0xFFFFFFFF.toInt())
        surface.canvas.drawImageRect(src, Rect.makeWH(w.toFloat(), h.toFloat()))
        // 손글씨는 집필면과 같은 좌표를 쓰므로, 이 장이 있는 높이만큼 당겨 그린다.
        InkPainter(null).draw(surface.canvas.asComposeCanvas(), ink, scale, offsetY = -top * scale)
        return surface.makeImageSnapshot()
            .encodeToData(EncodedImageFormat.JPEG, 85)?.bytes
    }

    /** 손글씨의 [fromDp, toDp) 구간(화면과 같은 dp 좌표)만 잘라 PNG 로 만든다. */
    internal fun inkPngRegion(
        ink: InkDrawing,
        fromDp: Float,
        toDp: Float,
        widthDp: Float,
        density: Float,
    ): ByteArray? {
        // For example, fromDp 1000, toDp 1600 and density 2 give a height of 1200 px, and ink
        // moves up 2000 px so dp 1000 lands on row 0. Strokes outside the slice fall off the
        // canvas, and a range with toDp at or below fromDp collapses to a height of 1.
        val w = (widthDp * density).toInt().coerceIn(1, 6000)
        val h = ((toDp - fromDp) * density).toInt().coerceIn(1, 9000)
        val surface = Surface.makeRasterN32Premul(w, h)
        surface.canvas.clear(0xFFFFFFFF.toInt())
        // 구간의 윗변을 캔버스 0 으로 당겨 그린다(화면과 같은 dp 좌표를 쓴다).
        InkPainter(null).draw(surface.canvas.asComposeCanvas(), ink, density, offsetY = -fromDp * density)
        return surface.makeImageSnapshot().encodeToData(EncodedImageFormat.PNG)?.bytes
    }

    fun backup(context: Context, data: AppData): File {
        val root = BackupFormat.backupName(Dates.now())
        val file = File(exportDir(context), "$root.zip")

        // 같은 날짜·제목의 노트가 겹쳐도 서로 덮이지 않는다.
        val usedNames = mutableSetOf<String>()
        // Daily and regular notes keep separate name sets because they go into different folders,
        // while every ink PNG shares one folder and therefore one set.
        val usedDaily = mutableSetOf<String>()
        val usedInk = mutableSetOf<String>()

        // Notes are written in date order, so on a name clash the earlier note is the first to
        // claim the base name.
        ZipOutputStream(FileOutputStream(file)).use { zip ->
            for (note in data.notes.sortedBy { it.date }) {
                val folder = if (note.isDaily) BackupFormat.DAILY_DIR else BackupFormat.NOTES_DIR
                val used = if (note.isDaily) usedDaily else usedNames
                val name = BackupFormat.uniqueName(BackupFormat.noteBaseName(note), used)

                // 손글씨가 있으면 PNG 로 따로 두고, 본문에서는 그 파일을 첨부로 가리킨다.
                var inkPath: String? = null
                inkOf(note)?.let { ink ->
                    inkPng(ink)?.let { png ->
                        val base = BackupFormat.uniqueName(name, usedInk)
                        putEntry(zip, root, "${BackupFormat.INK_DIR}/$base.png", png)
                        // Notes sit one folder below root, so going up one level reaches the
                        // shared handwriting folder.
                        inkPath = "../${BackupFormat.INK_DIR}/$base.png"
                    }
                }

                putEntry(
                    zip, root, "$folder/$name.md",
                    BackupFormat.noteMarkdown(note, inkPath).toByteArray(Charsets.UTF_8),
                )
            }
            // The task list is written once, after all notes, directly under root.
            putEntry(zip, root, BackupFormat.TASKS_FILE, BackupFormat.tasksMarkdown(data).toByteArray(Charsets.UTF_8))
        }
        return file
    }

    fun share(context: Context, file: File, mime: String, title: String) {
        val dialog = FileDialog(null as Frame?, title, FileDialog.SAVE)
        dialog.file = file.name
        // 문서 폴더를 기본 위치로 연다(없으면 홈).
        System.getProperty("user.home")?.let { home ->
            val docs = File(home, "Documents")
            dialog.directory = (if (docs.isDirectory) docs else File(home)).absolutePath
        }
        dialog.isVisible = true  // 사용자가 취소하면 파일이 null
        // The dialog is modal, so execution only reaches this point after it closes.
        val chosen = dialog.file ?: return
        val target = File(dialog.directory, chosen)
        // 확장자 없이 저장하면 원본 파일의 확장자를 붙인다.
        val finalFile =
            if (target.extension.isEmpty()) File("${target.path}.${file.extension}") else target
        // overwrite replaces any existing file at the chosen path. For example, choosing "memo"
        // for x.pdf saves memo.pdf.
        file.copyTo(finalFile, overwrite = true)
    }

    /**
     * Prefixing root makes the archive unpack into a single folder, and each entry is closed
     * before the next one opens.
     */
    private fun putEntry(zip: ZipOutputStream, root: String, path: String, bytes: ByteArray) {
        zip.putNextEntry(ZipEntry("$root/$path"))
        zip.write(bytes)
        zip.closeEntry()
    }
}
