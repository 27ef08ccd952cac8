/*
 * Writes a file by filling a uniquely named .tmp file in the same folder and moving it over the
 * target, falling back to a plain replace when atomic moves are not supported.
 */
package com.syremex.noteplanner.data

import java.io.File
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * "임시 파일에 쓰고 → 본 파일로 원자 교체"로 부분 쓰기를 막는다. 고유한 .tmp 이름을 써서,
 * 같은 파일에 동시 저장해도 서로 다른 writer가 같은 임시 파일을 건드리지 않는다.
 * (원자 이동이 안 되는 파일 시스템에서는 일반 교체로 대체.)
 */
fun writeFileSafely(target: File, bytes: ByteArray) {
    target.parentFile?.mkdirs()
    // Nanotime and thread id keep concurrent writers on separate temp files.
    val tmp = File(target.parentFile,
        "${target.name}.${System.nanoTime()}.${Thread.currentThread().id}.tmp")
    tmp.writeBytes(bytes)
    try {
        Files.move(tmp.toPath(), target.toPath(),
            StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    } catch (e: AtomicMoveNotSupportedException) {
        Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
    } finally {
        // After a successful move the .tmp file is gone, so this only removes one left behind by a
        // failed move.
        tmp.delete()
    }
}

fun writeFileSafely(target: File, text: String) =
    writeFileSafely(target, text.toByteArray(Charsets.UTF_8))
