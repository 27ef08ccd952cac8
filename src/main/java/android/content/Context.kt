/*
 * Desktop stand-in for Android's Context: it points every file the app keeps at one data folder
 * and hands out one file-backed SharedPreferences per name, kept under shared_prefs/ there.
 */
package android.content

import android.content.pm.ApplicationInfo
import java.io.File

/** 데스크톱용 최소 Context — 데이터 폴더와 설정 파일만 제공한다. */
class Context(dataDir: File) {
    val applicationContext: Context get() = this
    val filesDir: File = dataDir
    val noBackupFilesDir: File = dataDir.also { it.mkdirs() }
    val cacheDir: File get() = File(filesDir, "cache").also { it.mkdirs() }
    val applicationInfo: ApplicationInfo = ApplicationInfo()

    private val prefs = HashMap<String, SharedPreferences>()

    fun getSharedPreferences(name: String, mode: Int): SharedPreferences = synchronized(prefs) {
        prefs.getOrPut(name) { FileSharedPreferences(File(filesDir, "shared_prefs/$name.json")) }
    }

    companion object {
        const val MODE_PRIVATE = 0
    }
}
