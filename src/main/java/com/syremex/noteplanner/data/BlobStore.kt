/*
 * Keeps binary blobs as files named by the SHA-256 hex of their content. init must run first,
 * because every path goes through fileFor, which returns null until the folder is set. put and
 * putDownloaded write through writeFileSafely, version counts accepted downloads, and removeUnused
 * deletes ids outside a given set.
 */
package com.syremex.noteplanner.data

import android.content.Context
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 이미지/음성 등 바이너리(blob)를 앱 파일 경로에 둔다 (filesDir/blobs/).
 * 내용주소(SHA-256) 기반이라 파일명이 같으면 내용도 같다 → 멱등·자동 중복 제거.
 */
object BlobStore {

    private var dir: File? = null

    /**
     * 내려받은 blob을 저장할 때마다 증가하는 값. 구독하면 새 blob 도착을 알 수 있다.
     */
    private val _version = MutableStateFlow(0)
    val version: StateFlow<Int> = _version.asStateFlow()

    fun init(context: Context) {
        // Only the first call sets the folder; later calls keep it, whatever context they pass.
        if (dir == null) {
            dir = File(context.applicationContext.filesDir, "blobs").apply { mkdirs() }
        }
    }

    private fun fileFor(id: String): File? {
        if (!isValidId(id)) return null
        val root = dir ?: return null
        // id 앞 2자리로 하위 디렉토리를 나눔
        val shard = File(root, id.substring(0, 2))
        // For example, id 3fa9… lands in blobs/3f/3fa9….bin.
        return File(shard, "$id.bin")
    }

    /** 유효한 id인지 — SHA-256 hex 형식(64hex, 소문자)만 통과 (경로 조작 방어). */
    fun isValidId(id: String): Boolean =
        id.length == 64 && id.all { it in '0'..'9' || it in 'a'..'f' }

    fun idOf(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /** 바이트를 저장하고 id를 돌려준다. 이미 있으면 다시 쓰지 않음(멱등). */
    fun put(bytes: ByteArray): String {
        val id = idOf(bytes)
        // idOf always yields a valid id, so null here only means init has not run, and error
        // throws IllegalStateException.
        val f = fileFor(id) ?: error("BlobStore.init 전에 사용")
        // The same name means the same content, so an existing file is left as is.
        if (!f.exists()) writeFileSafely(f, bytes)
        return id
    }

    /**
     * 내려받은 blob을 id로 저장 — 해시가 id와 일치할 때만 쓴다(변조 방어).
     * 저장하면 [version]을 올린다. 성공 여부 반환.
     */
    fun putDownloaded(id: String, bytes: ByteArray): Boolean {
        if (idOf(bytes) != id) return false
        val f = fileFor(id) ?: return false
        // Unlike put, this rewrites an existing file, and version rises on every accepted call.
        writeFileSafely(f, bytes)
        _version.value++
        return true
    }

    fun has(id: String): Boolean = fileFor(id)?.exists() == true

    fun read(id: String): ByteArray? {
        val f = fileFor(id) ?: return null
        // A failed read gives null, as a missing or invalid id does.
        return if (f.exists()) runCatching { f.readBytes() }.getOrNull() else null
    }

    /** [used] 에 없는 blob과 남은 .tmp 파일을 지운다. */
    fun removeUnused(used: Set<String>) {
        val root = dir ?: return
        root.listFiles()?.forEach { shard ->
            shard.listFiles()?.forEach { f ->
                val id = f.name.removeSuffix(".bin")
                if (f.name.endsWith(".bin") && id !in used) f.delete()
                if (f.name.endsWith(".tmp")) f.delete()
            }
        }
    }
}
