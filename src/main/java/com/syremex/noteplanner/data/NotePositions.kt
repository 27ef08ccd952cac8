/*
 * Keeps up to LIMIT float lists per key in one string preference, decoding and re-encoding the
 * whole string on each call.
 */
package com.syremex.noteplanner.data

import java.util.Locale

/**
 * key별 Float 목록을 하나의 문자열 설정에 "key=값,값|key=값" 형태로 보관한다 (최대 [LIMIT]개).
 */
class NotePositions(private val pref: Prefs.StringPref) {

    fun load(key: String): List<Float>? {
        return decode(pref.value)[key]
    }

    fun save(key: String, value: List<Float>) {
        val all = decode(pref.value)
        if (all[key] == value) return
        // Re-adding moves the key to the end of the LinkedHashMap, so the trim loop drops the
        // least recently saved keys first.
        all.remove(key)              // 가장 최근 변경이 맨 뒤로 가도록
        all[key] = value
        // 한도를 넘으면 가장 오래된 항목부터 제거
        while (all.size > LIMIT) all.remove(all.keys.first())
        // 평탄한 "key=값,값|key=값" 형태로 직렬화
        pref.value = all.entries.joinToString("|") { (k, v) ->
            "$k=" + v.joinToString(",") { x -> String.format(Locale.ROOT, "%.1f", x) }
        }
    }

    /**
     * For example, "a=1.5,2|b=x" decodes to a=[1.5, 2.0]; b is dropped because it has no parsable
     * number, and parts without = are skipped.
     */
    private fun decode(raw: String): LinkedHashMap<String, List<Float>> {
        val out = linkedMapOf<String, List<Float>>()
        if (raw.isBlank()) return out
        // 직렬화 형태는 "key=값,값|key=값"
        raw.split("|").forEach { part ->
            val kv = part.split("=", limit = 2)
            if (kv.size == 2) {
                val nums = kv[1].split(",").mapNotNull { it.toFloatOrNull() }
                if (nums.isNotEmpty()) out[kv[0]] = nums
            }
        }
        return out
    }

    companion object {
        const val LIMIT = 400
    }
}
