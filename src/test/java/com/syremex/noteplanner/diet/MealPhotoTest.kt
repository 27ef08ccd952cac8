/*
 * Exercises the meal-photo path. mealPhotoPair scales a picked image into a thumbnail, which is
 * stored through BlobStore, and a larger copy, which analyzeMealRequest sends through SyncEngine
 * to a local HTTP server started in the companion. The server's answer depends on the shared paid
 * flag, so each test sets the flag right before the call it affects. Errors come back as SyncError
 * subtypes, whose text errorText gives, and a successful estimate is merged into a MealDraft.
 */
package com.syremex.noteplanner.diet

import android.content.Context
import com.sun.net.httpserver.HttpServer
import com.syremex.noteplanner.data.AppStore
import com.syremex.noteplanner.data.BlobStore
import com.syremex.noteplanner.sync.SyncEngine
import com.syremex.noteplanner.sync.SyncError
import com.syremex.noteplanner.ui.MealDraft
import com.syremex.noteplanner.ui.analyzeMealRequest
import com.syremex.noteplanner.ui.errorText
import com.syremex.noteplanner.ui.mealPhotoPair
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse

class MealPhotoTest {
    private val dir: File = Files.createTempDirectory("np-meal").toFile()
    private val store = AppStore(File(dir, "data.json"))

    /**
     * Every engine shares this test's store and state file and points at the local server; only
     * the account file changes.
     */
    private fun engine(account: File) = SyncEngine(store, account, File(dir, "state.json"), server)

    private fun signedIn(): File = File(dir, "account.json").apply {
        // The account names the local server, so a signed-in engine sends its requests there.
        writeText("""{"token":"t","email":"a@b.c","userID":1,"server":"$server"}""")
    }

    @Test
    fun `a picked photo gives a small thumbnail kept in BlobStore and a larger copy for the AI`() {
        // The image is 2000 by 1000, so both copies are scaled down by width, to 320 and 1024.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(2000, 1000, BufferedImage.TYPE_INT_RGB), "png", it) }
        val (thumb, forAI) = mealPhotoPair(png.toByteArray())
        assertEquals(320, ImageIO.read(thumb!!.inputStream()).width)
        assertEquals(1024, ImageIO.read(forAI!!.inputStream()).width)
        BlobStore.init(Context(dir))
        assertContentEquals(thumb, BlobStore.read(BlobStore.put(thumb)))
    }

    @Test
    fun `signed out, the request is refused locally with a message`() {
        // This account file does not exist, so the request fails as Unauthorized without ever
        // reaching the server.
        val e = assertFailsWith<SyncError.Unauthorized> { runBlocking { analyzeMealRequest(engine(File(dir, "none.json")), byteArrayOf(1)) } }
        assertEquals("AI 사진 분석은 로그인한 구독자만 쓸 수 있어요.", errorText(e))
    }

    @Test
    fun `an unpaid account gets the server's refusal, a paid one an estimate that fills the draft`() {
        val sync = engine(signedIn())
        paid = false
        val e = assertFailsWith<SyncError.PaymentRequired> { runBlocking { analyzeMealRequest(sync, byteArrayOf(1)) } }
        // The error text is the server's own "error" field, passed through unchanged.
        assertEquals(REFUSAL, errorText(e))
        // The refusal also sets the engine's AI status to not allowed.
        assertFalse(sync.ai.value!!.allowed)

        paid = true
        val est = runBlocking { analyzeMealRequest(sync, byteArrayOf(1)) }
        val draft = MealDraft(photoId = "p").applying(est)
        assertEquals("비빔밥, 미역국", draft.title)
        assertEquals(720, draft.total)
        // The reply gives "medium", and the draft holds the label that applying maps it to.
        assertEquals("보통", draft.confidence)
        assertEquals("ai", draft.source)
        // The remaining count is dailyLimit 10 minus the used 1 in the paid reply.
        assertEquals(9, sync.ai.value!!.remaining)
    }

    private companion object {
        const val REFUSAL = "AI 사진 분석은 구독자만 쓸 수 있어요."
        /**
         * The flag is volatile because the handler runs on the server's threads while the tests
         * set it from their own thread.
         */
        @Volatile var paid = false

        /** A stand-in server that answers /api/ai/meal as paid or unpaid, for these tests only. */
        val server: String = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).run {
            createContext("/api/ai/meal") { x ->
                x.requestBody.readBytes()
                val (code, body) = if (paid) 200 to """{"meal":{"items":[{"name":"비빔밥","amount":"1그릇","kcal":600},
                    {"name":"미역국","amount":"1그릇","kcal":120}],"totalKcal":720,"lowKcal":600,"highKcal":850,
                    "carbsG":100,"proteinG":25,"fatG":18,"confidence":"medium","comment":"균형 잡힌 한 끼"},
                    "ai":{"allowed":true,"enabled":true,"used":1,"dailyLimit":10}}"""
                else 402 to """{"error":"$REFUSAL"}"""
                val bytes = body.toByteArray()
                x.sendResponseHeaders(code, bytes.size.toLong())
                x.responseBody.use { it.write(bytes) }
            }
            start()
            "http://127.0.0.1:${address.port}"
        }
    }
}
