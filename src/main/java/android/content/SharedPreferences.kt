/*
 * Desktop stand-in for Android's SharedPreferences: the members the app calls, backed by one JSON
 * file per name that is loaded once and rewritten on every apply().
 */
package android.content

import com.syremex.noteplanner.data.writeFileSafely
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import java.io.File

/**
 * Each getter takes a default that comes back when nothing usable is stored under the key; writes
 * go only through edit() and an Editor.
 */
interface SharedPreferences {
    fun getInt(key: String, defValue: Int): Int
    fun getLong(key: String, defValue: Long): Long
    fun getBoolean(key: String, defValue: Boolean): Boolean
    fun getString(key: String, defValue: String?): String?
    fun getStringSet(key: String, defValues: Set<String>?): Set<String>?
    fun edit(): Editor

    /**
     * Puts only collect changes and return the same editor so calls can chain; nothing is stored
     * until apply().
     */
    interface Editor {
        fun putInt(key: String, value: Int): Editor
        fun putLong(key: String, value: Long): Editor
        fun putBoolean(key: String, value: Boolean): Editor
        /** null 이면 키를 지운다. */
        fun putString(key: String, value: String?): Editor
        fun putStringSet(key: String, values: Set<String>): Editor
        fun apply()
    }
}

/** 이름 하나에 JSON 파일 하나 — 처음 읽을 때 불러오고 apply() 마다 통째로 다시 쓴다. */
internal class FileSharedPreferences(private val file: File) : SharedPreferences {
    /**
     * Read once when the object is built. A missing file, text that isn't JSON or a root that
     * isn't an object all leave the map empty, and the next apply() then overwrites the file.
     */
    private val values: MutableMap<String, JsonElement> =
        runCatching { Json.parseToJsonElement(file.readText()).jsonObject.toMutableMap() }
            .getOrElse { mutableMapOf() }

    /**
     * Null when the key is absent or holds an array or object, so each typed getter falls back to
     * its default; it locks the same monitor that apply() uses.
     */
    private fun prim(key: String) = synchronized(this) { values[key] as? JsonPrimitive }

    /**
     * Parsing goes by the primitive's content, so a stored string "5" also reads as 5, while "abc"
     * or a number past Int range gives defValue.
     */
    override fun getInt(key: String, defValue: Int) = prim(key)?.intOrNull ?: defValue
    override fun getLong(key: String, defValue: Long) = prim(key)?.longOrNull ?: defValue
    override fun getBoolean(key: String, defValue: Boolean) = prim(key)?.booleanOrNull ?: defValue
    /**
     * Any non-null primitive yields its text, e.g. a stored 42 reads back as "42".
     */
    override fun getString(key: String, defValue: String?) = prim(key)?.contentOrNull ?: defValue
    /**
     * Null elements are dropped, duplicates collapse in the set, and a missing or non-array value
     * returns defValues.
     */
    override fun getStringSet(key: String, defValues: Set<String>?): Set<String>? = synchronized(this) {
        (values[key] as? JsonArray)?.mapNotNull { it.jsonPrimitive.contentOrNull }?.toSet() ?: defValues
    }

    override fun edit(): SharedPreferences.Editor = object : SharedPreferences.Editor {
        // Keeps insertion order. A second put of the same key replaces the first, and a null value
        // marks the key for removal.
        private val changes = LinkedHashMap<String, JsonElement?>()
        override fun putInt(key: String, value: Int) = apply { changes[key] = JsonPrimitive(value) }
        override fun putLong(key: String, value: Long) = apply { changes[key] = JsonPrimitive(value) }
        override fun putBoolean(key: String, value: Boolean) = apply { changes[key] = JsonPrimitive(value) }
        override fun putString(key: String, value: String?) = apply { changes[key] = value?.let(::JsonPrimitive) }
        override fun putStringSet(key: String, values: Set<String>) =
            apply { changes[key] = JsonArray(values.map(::JsonPrimitive)) }

        // Runs under the preferences' own lock, so getters never see part of a batch. The whole
        // map is rewritten, not just the changed keys, and writeFileSafely is called on the
        // caller's thread.
        override fun apply() = synchronized(this@FileSharedPreferences) {
            changes.forEach { (k, v) -> if (v == null) values.remove(k) else values[k] = v }
            writeFileSafely(file, JsonObject(values.toMap()).toString())
        }
    }
}
