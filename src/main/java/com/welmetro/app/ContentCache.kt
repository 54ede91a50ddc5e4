package com.welmetro.app

import android.content.Context
import java.io.File

// Файловый кэш контента. Лежит в filesDir/content, по файлу <name>.json на элемент.
object ContentCache {
    private fun dir(c: Context) = File(c.filesDir, "content").apply { mkdirs() }
    private fun file(c: Context, name: String) = File(dir(c), "$name.json")

    /**
     * Returns null both when the file is absent and when reading it fails.
     */
    fun read(c: Context, name: String): String? = file(c, name).takeIf { it.exists() }?.let {
        runCatching { it.readText(Charsets.UTF_8) }.getOrNull()
    }

    fun write(c: Context, name: String, json: String) {
        // Write failures are dropped silently; the stored version is kept separately and is not
        // touched here.
        runCatching { file(c, name).writeText(json, Charsets.UTF_8) }
    }

    // ── версия каждого элемента контента, хранится поштучно по имени ──
    private fun prefs(c: Context) = c.getSharedPreferences("usn_content", Context.MODE_PRIVATE)
    fun version(c: Context, name: String): Long = prefs(c).getLong("ver_$name", 0L)
    fun setVersion(c: Context, name: String, v: Long) {
        prefs(c).edit().putLong("ver_$name", v).apply()
    }
}
