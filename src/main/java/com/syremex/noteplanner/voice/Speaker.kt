/*
 * Reads text aloud on the desktop by launching the operating system's speech command as a child
 * process on one daemon worker thread. speak() first calls stop(), which destroys the running
 * process and drops readings still queued, and then queues the new reading, so a new request cuts
 * off the current one. The live process is kept in current so another thread can kill it.
 */
package com.syremex.noteplanner.voice

import android.content.Context
import java.util.concurrent.Executors

/**
 * 데스크톱에서 텍스트를 읽어 준다. 외부 의존성 대신 OS 내장 TTS를 하위 프로세스로 띄운다.
 * macOS는 `say`, Windows는 PowerShell의 System.Speech를 쓰며, 둘 다 없으면 조용히 포기한다.
 */
class Speaker private constructor() {
    // 읽기는 데몬 스레드 하나에서 차례로 처리한다.
    private val worker = Executors.newSingleThreadExecutor { r ->
        Thread(r, "speaker").apply { isDaemon = true }
    }
    // 워커가 채우고 stop()이 다른 스레드에서 destroy하므로 volatile이다.
    @Volatile private var current: Process? = null
    // stop()이 올리는 번호. 큐에 든 읽기는 번호가 그대로일 때만 시작한다.
    @Volatile private var generation = 0

    /** 이전 읽기를 멈추고 [text]를 새로 읽는다. */
    fun speak(text: String) {
        // Blank text returns before stop(), so an empty request leaves the current reading
        // playing.
        if (text.isBlank()) return
        stop()
        val mine = generation
        worker.execute { if (mine == generation) say(text) }
    }

    fun stop() {
        generation++
        current?.destroy()
        current = null
    }

    private fun say(text: String) {
        val os = System.getProperty("os.name").lowercase()
        val cmd = when {
            os.contains("win") -> {
                // PowerShell은 작은따옴표 문자열에서 굽은 작은따옴표도 따옴표로 보므로,
                // 모두 ''로 바꿔 문자열 밖으로 빠져나가지 못하게 한다.
                val safe = text.replace(Regex("['\u2018\u2019\u201A\u201B]"), "''")
                // The escaped text goes inside the single-quoted argument to Speak. A ko-KR voice
                // is selected only if one is installed; otherwise the default voice speaks.
                listOf(
                    "powershell", "-NoProfile", "-NonInteractive", "-Command",
                    "Add-Type -AssemblyName System.Speech; " +
                        "\$s = New-Object System.Speech.Synthesis.SpeechSynthesizer; " +
                        "\$v = \$s.GetInstalledVoices() | Where-Object { " +
                        "\$_.VoiceInfo.Culture.Name -eq 'ko-KR' } | Select-Object -First 1; " +
                        "if (\$v) { \$s.SelectVoice(\$v.VoiceInfo.Name) }; " +
                        "\$s.Speak('$safe')",
                )
            }
            // say receives the text as its own argument, so no quoting or escaping is needed.
            os.contains("mac") -> listOf("say", text)
            else -> return // 그 밖의 OS에서는 읽지 않는다.
        }
        // Launch or read failures are swallowed by runCatching, so a missing command simply gives
        // silence.
        runCatching {
            val process = ProcessBuilder(cmd).redirectErrorStream(true).start()
            current = process
            process.inputStream.readAllBytes() // 자식 로그를 비워 파이프 버퍼가 차 멈추는 걸 막는다.
            // This blocks the worker until speech ends or stop() destroys the process, so queued
            // readings never overlap.
            process.waitFor()
        }
    }

    companion object {
        @Volatile private var instance: Speaker? = null

        /**
         * Double-checked locking: the volatile field is read without a lock, and only a caller
         * inside synchronized builds the single Speaker.
         */
        fun get(context: Context): Speaker = instance ?: synchronized(this) {
            instance ?: Speaker().also { instance = it }
        }
    }
}
