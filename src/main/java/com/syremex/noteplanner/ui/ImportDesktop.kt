/*
 * Provides the desktop versions of the import helpers: a file picker, image decoding through Skia,
 * and PDF rasterization through PDFBox. The picker shows a native AWT dialog, then reads the
 * chosen file on the IO dispatcher and passes the bytes or the error to the latest callbacks. PDF
 * pages are rendered one by one to a fixed pixel width, compressed to JPEG, and stored as note
 * pages, with progress reported after each page.
 */
package com.syremex.noteplanner.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import com.syremex.noteplanner.ink.NotePage
import com.syremex.noteplanner.ink.NotePages
import java.awt.FileDialog
import java.awt.Frame
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FilenameFilter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.apache.pdfbox.Loader
import org.apache.pdfbox.rendering.ImageType
import org.apache.pdfbox.rendering.PDFRenderer
import org.jetbrains.skia.Image

@Composable
fun rememberOpenFile(
    mimeTypes: List<String>,
    extensions: List<String>,
    onError: (Throwable) -> Unit,
    onPicked: (name: String, bytes: ByteArray?) -> Unit,
): () -> Unit {
    val scope = rememberCoroutineScope()
    // 런처가 항상 최신 콜백을 부르도록 State로 감싼다.
    val picked = rememberUpdatedState(onPicked)
    val failed = rememberUpdatedState(onError)
    // The State wrappers keep the same identity across recompositions, so changed callbacks do not
    // rebuild the launcher, yet it still calls the newest ones.
    return remember(extensions, scope, picked, failed) {
        {
            val dialog = FileDialog(null as Frame?, "가져올 파일", FileDialog.LOAD)
            dialog.filenameFilter = FilenameFilter { _, name ->
                extensions.any { name.endsWith(".$it", ignoreCase = true) }
            }
            // Seeds the file-name field with a pattern such as *.pdf;*.png, because some native
            // dialogs do not apply the FilenameFilter.
            dialog.file = extensions.joinToString(";") { "*.$it" }
            // 다운로드 폴더에서 열고, 없으면 홈에서 연다.
            System.getProperty("user.home")?.let { home ->
                val downloads = File(home, "Downloads")
                dialog.directory = (if (downloads.isDirectory) downloads else File(home)).absolutePath
            }
            // The LOAD dialog is modal, so this call blocks until the user picks a file or
            // cancels.
            dialog.isVisible = true
            val name = dialog.file
            if (name != null) { // 취소라면 아무것도 하지 않음
                val file = File(dialog.directory, name)
                scope.launch {
                    // A failed read goes only to onError, so onPicked always receives non-null
                    // bytes here.
                    val bytes = withContext(Dispatchers.IO) { runCatching { file.readBytes() } }
                    bytes.onSuccess { picked.value(file.name, it) }
                    bytes.exceptionOrNull()?.let { failed.value(it) }
                }
            }
        }
    }
}

/**
 * Returns null when Skia cannot decode the bytes as an image.
 */
fun decodeImageBitmap(bytes: ByteArray): ImageBitmap? =
    runCatching { Image.makeFromEncoded(bytes).toComposeImageBitmap() }.getOrNull()

/**
 * PDF의 앞쪽 최대 [maxPages]쪽을 폭 1200px로 렌더해 JPEG(품질 0.6)로 압축한 뒤 [NotePage]로 저장한다.
 * 문서는 use로 감싸 다 쓰면 닫는다.
 */
fun renderPdfPages(
    context: Context,
    bytes: ByteArray,
    maxPages: Int,
    onProgress: (done: Int, total: Int) -> Unit,
): List<NotePage> = Loader.loadPDF(bytes).use { document ->
    val renderer = PDFRenderer(document)
    // For example, a 30-page file with maxPages 20 renders only pages 0 through 19.
    val total = minOf(document.numberOfPages, maxPages)
    (0 until total).map { index ->
        val cropBox = document.getPage(index).cropBox
        // 90°/270° 회전된 페이지는 화면에서 보이는 폭과 높이를 맞바꾼다.
        val rotated = document.getPage(index).rotation % 180 != 0
        val vbw = if (rotated) cropBox.height else cropBox.width    // 화면에서 보이는 폭
        val vbh = if (rotated) cropBox.width else cropBox.height
        // 폭을 1200px로 고정해 렌더한다(높이는 종횡비에 따라 정해진다).
        val dpi = NotePages.IMAGE_PX / (vbw / 72f)
        // RGB has no alpha channel, which the JPEG writer requires.
        val bitmap = renderer.renderImageWithDPI(index, dpi, ImageType.RGB)
        val jpeg = ByteArrayOutputStream().use { out ->
            val writer = javax.imageio.ImageIO.getImageWritersByFormatName("jpeg").next()
            javax.imageio.ImageIO.createImageOutputStream(out).use { ios ->
                writer.output = ios
                val param = writer.defaultWriteParam
                param.compressionMode = javax.imageio.ImageWriteParam.MODE_EXPLICIT
                param.compressionQuality = 0.6f
                writer.write(null, javax.imageio.IIOImage(bitmap, null, null), param)
                writer.dispose()
            }
            out.toByteArray()
        }
        // done counts from 1 up to total, once for each finished page.
        onProgress(index + 1, total)
        // The page is stored at width 600, with its height taken from the visible dimensions, so
        // rotated pages keep the proportions they show on screen.
        NotePages.store(NotePages.WIDTH, NotePages.heightFor(vbw, vbh), jpeg)
    }
}

/** PDF 페이지 수만 파악한다. */
fun pdfPageCount(context: Context, bytes: ByteArray): Int =
    Loader.loadPDF(bytes).use { it.numberOfPages }
