/*
 * Resolves a per-user data folder, allows one running instance through a file lock in that folder,
 * and passes "open" requests between instances through a small file that is polled every half
 * second. A second launch that fails acquireSingleInstance can call requestOpen. The first
 * instance, having called watchOpenRequests, then picks up the tab name and hands it to its
 * callback. All three use dataDir, which is resolved and created on first access.
 */
package com.syremex.noteplanner.desktop

import android.content.Context
import java.io.File
import java.io.RandomAccessFile
import java.nio.channels.FileLock
import kotlin.concurrent.thread

/** 데스크톱 전용 진입 헬퍼 — 데이터 폴더, 단일 실행, 창 간 요청 중계. */
object DesktopApp {

    /**
     * Any OS name containing "win" in any case is reported as plain "Windows", and other names
     * pass through unchanged.
     */
    val osName: String = System.getProperty("os.name").let { if (it.lowercase().contains("win")) "Windows" else it }

    /**
     * Read once from a bundled resource and trimmed, falling back to "dev" when the resource is
     * absent.
     */
    val version: String =
        DesktopApp::class.java.classLoader
            .getResourceAsStream("noteplanner-version.txt")
            ?.use { it.readBytes().decodeToString().trim() }
            ?: "dev"

    /** 앱 데이터 폴더. 우선순위: -Dnoteplanner.dataDir > $NOTEPLANNER_DATA_DIR > OS 관례 경로. */
    val dataDir: File by lazy {
        val home = System.getProperty("user.home")
        val os = System.getProperty("os.name").lowercase()
        // The system property wins over the environment variable, so when both are set the
        // property path is used.
        val dir = when {
            System.getProperty("noteplanner.dataDir") != null ->
                File(System.getProperty("noteplanner.dataDir"))
            System.getenv("NOTEPLANNER_DATA_DIR") != null ->
                File(System.getenv("NOTEPLANNER_DATA_DIR"))
            // APPDATA is preferred, and without it the Roaming path is built from user.home.
            os.contains("win") -> File(System.getenv("APPDATA") ?: "$home\\AppData\\Roaming", "NotePlanner")
            os.contains("mac") -> File(home, "Library/Application Support/NotePlanner")
            else -> File(home, ".local/share/NotePlanner")
        }
        // The mkdirs result is ignored, so an already existing folder passes silently.
        dir.mkdirs()
        dir
    }

    val context: Context by lazy { Context(dataDir) }

    // ── 단일 실행: 데이터 폴더의 .lock 파일 잠금으로 판별한다 ──

    private var lock: FileLock? = null

    fun acquireSingleInstance(): Boolean {
        // tryLock returns null when another process holds the lock, and an exception also counts
        // as failure; the lock is kept in a field so it persists while the process runs.
        val channel = RandomAccessFile(File(dataDir, ".lock"), "rw").channel
        lock = runCatching { channel.tryLock() }.getOrNull()
        // Without the lock the channel is of no use, so it is closed rather than left open.
        if (lock == null) channel.close()
        return lock != null
    }

    /** 열기 요청 파일에 탭 이름을 쓴다. null이면 빈 내용을 쓴다. */
    fun requestOpen(tab: String?) {
        // Write failures are swallowed, so the caller gets no signal that the request was lost.
        runCatching { File(dataDir, "open-request").writeText(tab ?: "") }
    }

    /** 다른 실행이 보낸 열기 요청을 감지해 onRequest를 호출하는 감시 스레드를 시작한다. */
    fun watchOpenRequests(onRequest: (String?) -> Unit) {
        val requestFile = File(dataDir, "open-request")
        // Deleting first discards a stale request left over from before this watcher started.
        requestFile.delete()
        thread(isDaemon = true, name = "open-requests") {
            while (true) {
                Thread.sleep(500)
                if (requestFile.exists()) {
                    // A read failure yields an empty string, which reaches onRequest as null, just
                    // like an empty request; the callback runs on this watcher thread.
                    val tab = runCatching { requestFile.readText().trim() }.getOrDefault("")
                    requestFile.delete()
                    onRequest(tab.ifEmpty { null })
                }
            }
        }
    }
}
