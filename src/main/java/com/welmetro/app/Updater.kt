package com.welmetro.app

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Обновление приложения по интернету (без кабеля). Сервер раздаёт
 * /api/app/info и /download/app; телефон проверяет полученный номер версии и, если он
 * новее, скачивает APK и передаёт его системному установщику. Установка подтверждается
 * пользователем в системном окне Android.
 */
object Updater {

    /** Есть ли на сервере APK новее установленного (и доступен ли сам сервер). */
    suspend fun check(context: Context): UpdateInfo? = withContext(Dispatchers.IO) {
        val base = ServerStore.url(context)
        if (base.isBlank()) return@withContext null
        // getText returns null on any network or HTTP failure, so an unreachable server simply
        // means no update.
        val body = getText("$base/api/app/info") ?: return@withContext null
        val j = runCatching { JSONObject(body) }.getOrNull() ?: return@withContext null
        if (!j.optBoolean("exists", false)) return@withContext null
        val latest = j.optLong("latestCode", 0)
        // Only a strictly greater code counts. A missing latestCode reads as 0 and never triggers
        // an update. If installedCode fails it returns 0, so any positive code counts as newer.
        if (latest > installedCode(context)) {
            UpdateInfo(latest, j.optString("latestName", ""), j.optLong("bytes", 0))
        } else null
    }

    /** Код установленной версии. */
    @Suppress("DEPRECATION")
    fun installedCode(context: Context): Long = try {
        val pi = context.packageManager.getPackageInfo(context.packageName, 0)
        // longVersionCode exists from API 28; earlier releases only have the int versionCode.
        if (Build.VERSION.SDK_INT >= 28) pi.longVersionCode else pi.versionCode.toLong()
    } catch (_: Throwable) { 0 }

    /**
     * Скачивает APK в cacheDir/update.apk. onProgress получает 0..100 (или -1, если длина
     * не задана). Возвращает файл или null при ошибке.
     */
    suspend fun download(context: Context, onProgress: (Int) -> Unit): File? =
        withContext(Dispatchers.IO) {
            val base = ServerStore.url(context)
            if (base.isBlank()) return@withContext null
            val out = File(context.cacheDir, "update.apk")
            var conn: HttpURLConnection? = null
            try {
                conn = (URL("$base/download/app").openConnection() as HttpURLConnection).apply {
                    connectTimeout = 15_000; readTimeout = 60_000; instanceFollowRedirects = true
                }
                if (conn.responseCode !in 200..299) return@withContext null
                val total = conn.contentLengthLong
                var done = 0L
                conn.inputStream.use { inp ->
                    out.outputStream().use { o ->
                        val buf = ByteArray(64 * 1024); var n: Int
                        // read returns -1 only at end of stream, so a 0-byte read keeps looping.
                        while (inp.read(buf).also { n = it } >= 0) {
                            o.write(buf, 0, n); done += n
                            // Long math avoids Int overflow. For example, 1_000_000 of 4_000_000
                            // bytes gives 25. coerceIn caps the value if the server sends more
                            // than it declared.
                            onProgress(if (total > 0) ((done * 100) / total).toInt().coerceIn(0, 100) else -1)
                        }
                        o.flush()
                    }
                }
                // 0. если сервер сообщил длину — проверяем, что получили столько, сколько обещал
                //    (иначе битый/обрезанный APK лучше отбросить, а не скормить установщику)
                if (total > 0 && done != total) return@withContext null
                // 1. файл не должен быть подозрительно маленьким
                if (done < 1_000_000) return@withContext null
                // 2. APK должен быть тем же приложением и подписан тем же ключом, что и установленное
                if (!signedLikeInstalled(context, out)) return@withContext null
                out
            } catch (_: Exception) {
                null
            } finally {
                // The connection is closed on every path, including early returns.
                conn?.disconnect()
            }
        }

    /** Передаёт скачанный APK системному установщику (пользователь подтвердит). */
    fun install(context: Context, apk: File) {
        val uri = androidx.core.content.FileProvider.getUriForFile(
            context, context.packageName + ".fileprovider", apk)
        val i = android.content.Intent(android.content.Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // NEW_TASK is needed because context may not be an Activity. The read grant lets the
            // installer open the content URI.
            addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK or android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // If no installer activity can start, the failure is swallowed and nothing happens.
        runCatching { context.startActivity(i) }
    }

    /** Совпадают ли имя пакета и подписи скачанного APK с установленным приложением. */
    @Suppress("DEPRECATION")
    private fun signedLikeInstalled(context: Context, apk: File): Boolean = try {
        val pm = context.packageManager
        // API 28+ uses signingInfo; older releases only expose the signatures array.
        val flags = if (Build.VERSION.SDK_INT >= 28) PackageManager.GET_SIGNING_CERTIFICATES
            else PackageManager.GET_SIGNATURES
        fun signers(pi: PackageInfo?) = (if (Build.VERSION.SDK_INT >= 28) pi?.signingInfo?.apkContentsSigners
            else pi?.signatures)?.toSet().orEmpty()
        val archive = pm.getPackageArchiveInfo(apk.path, flags)
        val own = signers(pm.getPackageInfo(context.packageName, flags))
        // Both the package name and the signer set must match. An empty own set is rejected so
        // that it can't equal the empty set of an unsigned archive.
        archive != null && archive.packageName == context.packageName &&
            own.isNotEmpty() && signers(archive) == own
    } catch (_: Throwable) { false }

    private fun getText(url: String): String? {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 8_000; readTimeout = 8_000; setRequestProperty("Accept", "application/json")
        }
        return try {
            if (conn.responseCode !in 200..299) null
            else conn.inputStream.bufferedReader().use { it.readText() }
        } catch (_: Exception) { null } finally { conn.disconnect() }
    }
}
