/*
 * Wraps a JSON-over-HTTP server API for account, sync, blob and meal-analysis calls, and runs each
 * blocking HttpURLConnection request on the IO dispatcher. Most public methods encode a body with
 * the shared Json instance, pass it to send, and decode the returned text. Blob upload and
 * download use sendBytes, which carries raw bytes instead. Both helpers turn connection failures
 * into SyncError.Network and non-2xx statuses into Unauthorized, PaymentRequired or Server, using
 * the server's error field when it parses. The optional token goes out as a Bearer header on every
 * request except GET redirects followed by sendBytes.
 */
package com.syremex.noteplanner.sync

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class SyncApi(private val baseUrl: String, private val token: String? = null) {

    /**
     * With ignoreUnknownKeys, responses may carry fields the target classes lack. With
     * explicitNulls off, null properties are left out when encoding, and absent nullable keys
     * decode as null.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
    }

    suspend fun authenticate(register: Boolean, email: String, password: String, name: String = ""): AuthResponse {
        // Registration adds the name field. Login sends only email and password, so name is
        // ignored there.
        val body = if (register) json.encodeToString(mapOf("email" to email, "password" to password, "name" to name))
        else json.encodeToString(mapOf("email" to email, "password" to password))
        val raw = send("POST", if (register) "/api/auth/register" else "/api/auth/login", body)
        return json.decodeFromString<AuthResponse>(raw)
    }

    suspend fun setName(name: String): SyncUser {
        val body = json.encodeToString(mapOf("name" to name))
        val raw = send("POST", "/api/me/name", body)
        // The server wraps the user in an outer object, and only that inner user is returned.
        return json.decodeFromString<AuthUserOnly>(raw).user
    }

    suspend fun checkId(id: String): IdCheck {
        val body = json.encodeToString(mapOf("id" to id))
        val raw = send("POST", "/api/auth/check-id", body)
        return json.decodeFromString<IdCheck>(raw)
    }

    suspend fun changePassword(current: String, newPassword: String) {
        val body = json.encodeToString(mapOf("currentPassword" to current, "newPassword" to newPassword))
        // The response text is discarded, so success means only that send did not throw.
        send("POST", "/api/auth/password", body)
    }

    suspend fun deleteAccount(password: String) {
        val body = json.encodeToString(mapOf("password" to password))
        send("POST", "/api/auth/delete-account", body)
    }

    suspend fun logout() {
        send("POST", "/api/auth/logout", null)
    }

    suspend fun sync(since: Int, changes: List<SyncRecord>): SyncResponse {
        val body = json.encodeToString(SyncRequestBody(since, changes))
        // The caller's since value is sent unchanged together with the local changes.
        return json.decodeFromString(send("POST", "/api/sync", body))
    }

    suspend fun missingBlobs(ids: List<String>): List<String> {
        val body = json.encodeToString(BlobIds(ids))
        return json.decodeFromString<MissingBlobs>(send("POST", "/api/blobs/missing", body)).missing
    }

    suspend fun putBlob(id: String, bytes: ByteArray) {
        sendBytes("PUT", "/api/blobs/$id", bytes)
    }

    suspend fun getBlob(id: String): ByteArray =
        sendBytes("GET", "/api/blobs/$id", null)

    suspend fun me(): MeAiResponse =
        json.decodeFromString(send("GET", "/api/me", null))

    suspend fun analyzeMeal(jpeg: ByteArray, note: String): MealResponse {
        // The JPEG travels inline as Base64 text, which grows it by about a third: a 300 KB image
        // becomes roughly 400 KB of JSON.
        val b64 = Base64.getEncoder().encodeToString(jpeg)
        val body = json.encodeToString(MealRequestBody(b64, "image/jpeg", note))
        // 식사 분석 요청은 read 타임아웃을 70초로 둔다.
        return json.decodeFromString(send("POST", "/api/ai/meal", body, readTimeoutMs = 70_000))
    }

    // 바이너리 본문 전송/수신. GET의 3xx 리다이렉트는 토큰 없이 따라가며, 시도는 최대 3번이다.
    private suspend fun sendBytes(method: String, path: String, body: ByteArray?): ByteArray = withContext(Dispatchers.IO) {
        // Trimming trailing slashes means a baseUrl ending in "/" still yields a single slash
        // before the path.
        var url = URL(baseUrl.trimEnd('/') + path)
        var withAuth = true
        // Each pass either returns the body, throws, or follows one redirect. Three redirects in a
        // row exhaust the loop and fall through to the final throw.
        repeat(3) {
            val conn = try {
                (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = method
                    // Redirects are handled by hand so that the next hop can be made without the
                    // Authorization header.
                    instanceFollowRedirects = false
                    connectTimeout = 15000
                    readTimeout = 60000
                    if (withAuth) token?.let { setRequestProperty("Authorization", "Bearer $it") }
                    if (body != null) {
                        doOutput = true
                        setRequestProperty("Content-Type", "application/octet-stream")
                        // Fixed-length streaming declares the byte count up front instead of
                        // buffering the whole body in the connection.
                        setFixedLengthStreamingMode(body.size)
                        outputStream.use { it.write(body) }
                    }
                }
            } catch (e: IOException) {
                throw SyncError.Network(e.message ?: e.javaClass.simpleName)
            }
            try {
                val status = try { conn.responseCode } catch (e: IOException) {
                    throw SyncError.Network(e.message ?: "응답 없음")
                }
                // Only GET follows redirects. A 3xx on PUT falls into the non-2xx branch and is
                // thrown as a Server error.
                if (status in 300..399 && method == "GET") {
                    // Location may be relative, so URL(url, it) resolves it against the current
                    // address.
                    conn.getHeaderField("Location")?.let { url = URL(url, it) }
                        ?: throw SyncError.Server("그림 주소가 없습니다.")
                    // Once redirected, every later attempt omits the token.
                    withAuth = false
                    // This ends only the current pass, and the finally block still disconnects
                    // before the next one.
                    return@repeat
                }
                if (status !in 200..299) {
                    // When the error stream is missing, the text is empty and fails to parse, so
                    // the status-code message is used.
                    val err = conn.errorStream?.bufferedReader()?.use { it.readText() }.orEmpty()
                    val msg = runCatching { json.decodeFromString<ErrorBody>(err).error }.getOrNull()
                    throw when (status) {
                        401 -> SyncError.Unauthorized(msg ?: "서버 오류 ($status)")
                        402 -> SyncError.PaymentRequired(msg ?: "서버 오류 ($status)")
                        else -> SyncError.Server(msg ?: "서버 오류 ($status)")
                    }
                }
                return@withContext conn.inputStream.use { it.readBytes() }
            } finally {
                conn.disconnect()
            }
        }
        // Reached only after three consecutive redirects.
        throw SyncError.Server("그림 주소를 따라갈 수 없습니다.")
    }

    /**
     * Reads time out after 30 s by default, and analyzeMeal raises this to 70 s.
     */
    private suspend fun send(method: String, path: String, body: String?, readTimeoutMs: Int = 30_000): String = withContext(Dispatchers.IO) {
        val url = URL(baseUrl.trimEnd('/') + path)
        val conn = try {
            (url.openConnection() as HttpURLConnection).apply {
                requestMethod = method
                connectTimeout = 15000
                readTimeout = readTimeoutMs
                setRequestProperty("Content-Type", "application/json")
                token?.let { setRequestProperty("Authorization", "Bearer $it") }
                if (body != null) {
                    doOutput = true
                    outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                }
            }
        } catch (e: IOException) {
            throw SyncError.Network(e.message ?: e.javaClass.simpleName)
        }
        try {
            val status = try { conn.responseCode } catch (e: IOException) {
                throw SyncError.Network(e.message ?: "응답 없음")
            }
            // errorStream may be null for error statuses, in which case orEmpty below yields an
            // empty string.
            val stream = if (status in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            if (status !in 200..299) {
                val msg = runCatching { json.decodeFromString<ErrorBody>(text).error }.getOrNull()
                throw when (status) {
                    401 -> SyncError.Unauthorized(msg ?: "서버 오류 ($status)")
                    402 -> SyncError.PaymentRequired(msg ?: "서버 오류 ($status)")
                    else -> SyncError.Server(msg ?: "서버 오류 ($status)")
                }
            }
            // The text is returned raw, and each caller decodes it into its own type.
            text
        } finally {
            conn.disconnect()
        }
    }
}
