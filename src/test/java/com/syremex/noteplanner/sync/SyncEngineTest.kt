/*
 * Runs SyncEngine against a real HTTP stub. The server address comes from NOTEPLANNER_TEST_SERVER,
 * or else from a python stub started on first use on a free port and destroyed at JVM exit.
 * device() builds one simulated device per call: a temp folder with its own AppStore, account and
 * sync-state files, with BlobStore initialised on it. It also records the engine so cleanUp can
 * cancel its coroutine scope. Devices share accounts through unique emails, and the tests check
 * store contents, account state and phase after signIn, syncNow and scheduleSync.
 */
package com.syremex.noteplanner.sync

import android.content.Context
import com.syremex.noteplanner.data.AppStore
import com.syremex.noteplanner.data.BlobStore
import com.syremex.noteplanner.model.DietKind
import com.syremex.noteplanner.model.DietLog
import com.syremex.noteplanner.model.Note
import com.syremex.noteplanner.model.TaskItem
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import javax.swing.SwingUtilities
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** SyncEngine as the program uses it, against the stub server in stubs/ (started here unless CI did). */
class SyncEngineTest {
    private companion object {
        var stub: Process? = null
        /**
         * Lazy, so the stub is started at most once per JVM, and only when a test first needs the
         * address.
         */
        val server: String by lazy {
            System.getenv("NOTEPLANNER_TEST_SERVER") ?: run {
                // Binding port 0 lets the OS pick a free port. The socket is closed before the
                // stub is told to use it.
                val port = ServerSocket(0).use { it.localPort }
                val dir = Files.createTempDirectory("np-stub").toFile()
                stub = ProcessBuilder("python3", "stubs/sync_server.py", "--port", "$port", "--data", dir.path)
                    .redirectErrorStream(true).redirectOutput(File(dir, "log")).start()
                Runtime.getRuntime().addShutdownHook(Thread { stub?.destroy() })
                // Tries to connect up to 200 times, 100 ms apart (about 20 s), and returns the URL
                // from run as soon as the port accepts.
                repeat(200) { if (runCatching { Socket("127.0.0.1", port).close() }.isSuccess) return@run "http://127.0.0.1:$port"; Thread.sleep(100) }
                error("stub server did not start")
            }
        }
        /**
         * Combined with nanoTime in email() to keep addresses distinct within one run.
         */
        var n = 0
    }

    private val engines = mutableListOf<SyncEngine>()

    private fun device(): SyncEngine {
        val dir = Files.createTempDirectory("np-sync").toFile()
        // BlobStore is initialised on this device's folder before its engine is built.
        BlobStore.init(Context(dir))
        return SyncEngine(AppStore(File(dir, "noteplanner.json")), File(dir, "account.json"), File(dir, "sync-state.json"), server)
            .also { engines += it }
    }

    /**
     * Each call gives a new address, so tests never collide on accounts the stub keeps for its
     * whole run.
     */
    private fun email() = "user${System.nanoTime()}-${n++}@test"

    @AfterTest
    fun cleanUp() = engines.forEach { it.scope.coroutineContext[kotlinx.coroutines.Job]?.cancel() }

    @Test
    fun `the address comes from the system property`() {
        System.setProperty("noteplanner.server", server)
        val ctx = Context(Files.createTempDirectory("np-get").toFile())
        assertEquals(server, SyncEngine.get(ctx).serverUrl)
    }

    @Test
    fun `account calls reach the stub and refuse with its messages`(): Unit = runBlocking {
        val a = device()
        val id = email()
        a.signIn(id, "pw1", createAccount = true, name = "가")
        assertEquals(id, a.account.value?.email)
        assertFalse(a.checkId(id).available)
        a.setName("나")
        assertEquals("나", a.account.value?.name)
        a.changePassword("pw1", "pw2")
        // A sync that ends Idle shows the stored token still works after the password change.
        a.syncNow() // the token survives the password change
        assertIs<SyncPhase.Idle>(a.phase.value)
        assertFailsWith<SyncError.Server> { a.deleteAccount("wrong") }

        val b = device()
        // A second device signing in with the old password is refused with the stub's message.
        val refused = assertFailsWith<SyncError.Unauthorized> { b.signIn(id, "pw1") }
        assertEquals("아이디 또는 비밀번호가 맞지 않습니다.", refused.message)
        // Creating an account under an id that is already taken fails as a Server error, not as
        // Unauthorized.
        assertFailsWith<SyncError.Server> { b.signIn(id, "pw3", createAccount = true) }
        b.signIn(id, "pw2")
        assertTrue(b.isSignedIn)
        b.signOut()
        assertNull(b.account.value)

        a.deleteAccount("pw2")
        assertNull(a.account.value)
        // After deletion the id can be registered again.
        assertTrue(a.checkId(id).available)
    }

    @Test
    fun `edits and deletions reach a second device on the same account`(): Unit = runBlocking {
        val id = email()
        val a = device()
        a.signIn(id, "pw", createAccount = true)
        // The returned key is what the diet log stores and what the second device must get back.
        val photo = BlobStore.put(byteArrayOf(1, 2, 3, 4))
        val task = TaskItem(title = "동기화 할 일")
        a.store.upsertTask(task)
        a.store.upsertNote(Note(title = "잉크 노트", content = "본문", strokes = "{\"v\":1}"))
        a.store.upsertDietLog(DietLog(kindRaw = DietKind.MEAL.raw, kcal = 500, title = "점심", photo = photo))
        a.syncNow()
        assertIs<SyncPhase.Idle>(a.phase.value)
        // The photo went up before the records.
        val token = a.account.value!!.token
        // The server reports no blobs missing for this key, so the photo was uploaded.
        assertEquals(emptyList(), SyncApi(server, token).missingBlobs(listOf(photo)))

        val b = device()
        b.signIn(id, "pw")
        // The state is read right after signIn with no syncNow, so signing in alone pulls the
        // account's data.
        val got = b.store.current
        assertNotNull(got.task(task.uid))
        assertEquals("{\"v\":1}", got.notes.single { it.title == "잉크 노트" }.strokes)
        assertEquals(photo, got.dietLogs.single { it.title == "점심" }.photo)

        // A deletion must be pushed by a and pulled by b before it disappears there.
        a.store.deleteTask(task.uid)
        a.syncNow()
        b.syncNow()
        assertNull(b.store.current.task(task.uid))
    }

    @Test
    fun `a sync scheduled while one runs lets the running one finish`(): Unit = runBlocking {
        val a = device()
        a.signIn(email(), "pw", createAccount = true)
        val before = a.lastSyncDate.value
        a.store.upsertTask(TaskItem(title = "편집 중"))
        // Both calls run on the Swing thread, the second with a 60 s delay. The sync must still
        // finish within 15 s and push exactly one record, so the later schedule did not replace
        // the running one.
        SwingUtilities.invokeAndWait { a.scheduleSync(0); a.scheduleSync(60_000) }
        withTimeout(15_000) { a.lastSyncDate.first { it != before } }
        assertEquals(1, a.lastPushCount)
    }

    @Test
    fun `a revoked token signs the device out and the meal estimate is refused as unpaid`(): Unit = runBlocking {
        val a = device()
        a.signIn(email(), "pw", createAccount = true)
        val refused = assertFailsWith<SyncError.PaymentRequired> { a.analyzeMeal(byteArrayOf(1)) }
        assertEquals("AI 사진 분석은 구독자만 쓸 수 있어요.", refused.message)
        // The refusal also leaves the engine's ai state marked as not allowed.
        assertEquals(false, a.ai.value?.allowed)

        // Logging out through a separate SyncApi with the same token revokes it on the server. The
        // engine only finds out on its next sync, which signs it out and ends Failed.
        SyncApi(server, a.account.value!!.token).logout()
        a.syncNow()
        assertNull(a.account.value)
        assertIs<SyncPhase.Failed>(a.phase.value)
    }
}
