/*
 * Synchronizes the app with a configured server: refresh reads the base address from ServerStore
 * and saves the config response through ConfigStore. It then uses the content manifest to refetch
 * only sections whose version changed, writing them to ContentCache and invalidating SuppRepo or
 * CooperRepo. getJson performs each GET and turns any failure into null, so refresh records the
 * sync time and clears the last error unless an exception escapes, such as an unparseable
 * manifest.
 */
package com.welmetro.app

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * Лёгкий HTTP-клиент (без библиотек) — только `HttpURLConnection`.
 *
 * Все сетевые вызовы выполняются на [Dispatchers.IO].
 */
object ServerRepo {

    /**
     * Синхронизация с сервером. `true` — синхронизация прошла без ошибок;
     * `false` — адрес сервера не задан или произошла ошибка.
     */
    suspend fun refresh(context: Context): Boolean =
        withContext(Dispatchers.IO) {
            val base = ServerStore.url(context)
            if (base.isBlank()) return@withContext false
            try {
                // 1) Конфигурация.
                getJson("$base/api/config")?.let { ConfigStore.save(context, it) }

                // 2) Контент: сравниваем версии, тянем только изменившееся.
                val manifest = getJson("$base/api/content/manifest")
                if (manifest != null) {
                    val manifestJson = JSONObject(manifest)
                    for (name in listOf("supplements", "cooper")) {
                        val remote = manifestJson.optJSONObject(name)?.optLong("version", 0L) ?: 0L
                        // A missing or zero remote version skips the section; any other mismatch,
                        // lower as well as higher, triggers a download, e.g. remote 5 against
                        // cached 4 refetches while 5 against 5 does not.
                        if (remote > 0L && remote != ContentCache.version(context, name)) {
                            getJson("$base/api/content/$name")?.let { body ->
                                // Кэшируем только корректный JSON.
                                runCatching { JSONObject(body) }.onSuccess {
                                    // The body is written before the version, so if the write
                                    // throws, the old version stays and the section is fetched
                                    // again on the next refresh.
                                    ContentCache.write(context, name, body)
                                    ContentCache.setVersion(context, name, remote)
                                    // Сбрасываем закэшированные данные репозитория.
                                    if (name == "supplements") SuppRepo.invalidate()
                                    if (name == "cooper") CooperRepo.invalidate()
                                }
                            }
                        }
                    }
                }
                // Reached even when individual fetches returned null, because getJson hides those
                // failures.
                ServerStore.setLastSync(context, System.currentTimeMillis())
                ServerStore.setLastError(context, "")
                true
            } catch (t: Exception) {
                // Сохраняем ошибку.
                ServerStore.setLastError(context, "${t.javaClass.simpleName}: ${t.message ?: ""}")
                false
            }
        }

    private fun getJson(urlStr: String): String? {
        val conn = URL(urlStr).openConnection() as HttpURLConnection
        conn.requestMethod = "GET"
        conn.connectTimeout = 8000
        conn.readTimeout = 8000
        conn.setRequestProperty("Accept", "application/json")
        return try {
            // A non-2xx status yields null without reading the body, and finally still
            // disconnects.
            if (conn.responseCode !in 200..299) return null
            conn.inputStream.bufferedReader().use { it.readText() }
        } catch (_: Exception) {
            null
        } finally {
            conn.disconnect()
        }
    }
}
