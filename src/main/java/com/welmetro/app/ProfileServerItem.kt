/*
 * Renders the "Server" section as remembered UI state seeded from ServerStore, AuthStore and
 * syncStatus, with every button handler running in the composition's coroutine scope. Login and
 * snapshot traffic goes through request, which runs on IO and collapses any failure to null, so
 * each handler branches only on null. Sync and snapshot receipt both end in recalc. After receipt
 * the profile list, the active id and the theme are also re-read, because the snapshot may have
 * replaced them.
 */
package com.welmetro.app

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Раздел «Сервер»: адрес (ServerStore), синхронизация контента и ключей (ServerRepo.refresh), проверка и
 * скачивание обновления (Updater.check, downloadUpdate), вход (AuthStore) и обмен снимком данных (SyncData).
 * После получения снимка профили, палитра и план перечитываются.
 */
@Composable
internal fun LazyItemScope.ProfileServerItem(
    context: Context,
    profiles: MutableState<List<Profile>>,
    activeId: MutableState<String>,
    onTheme: (String) -> Unit,
) {
    // Jobs launched here are cancelled when this item leaves composition.
    val scope = rememberCoroutineScope()
    // Every keystroke is written through to ServerStore, so request and refresh always use the
    // text as it stands.
    val url = remember { mutableStateOf(ServerStore.url(context)) }
    // Computed once, then refreshed only after the sync button finishes.
    val status = remember { mutableStateOf(syncStatus(context)) }
    // null means either that no check has run or that none was found. checked tells the two apart.
    val update = remember { mutableStateOf<UpdateInfo?>(null) }
    val checked = remember { mutableStateOf(false) }
    // Holds 0..100, or -1 when the length is unknown.
    val progress = remember { mutableIntStateOf(0) }
    val downloading = remember { mutableStateOf(false) }
    val user = remember { mutableStateOf(AuthStore.username(context)) }
    // The password lives only in this state and is never saved.
    val password = remember { mutableStateOf("") }
    val loggedIn = remember { mutableStateOf(AuthStore.loggedIn(context)) }
    val cloudMsg = remember { mutableStateOf("") }

    SectionTitle("Сервер")
    FieldLabel("Адрес сервера")
    OutlinedTextField(url.value, { url.value = it; ServerStore.setUrl(context, it) },
        Modifier.fillMaxWidth(), placeholder = { Text("http://…") }, singleLine = true,
        shape = RoundedCornerShape(14.dp))
    Spacer(Modifier.height(10.dp))
    PillButton("Синхронизировать", Modifier.fillMaxWidth()) {
        // Refresh runs first, then the status text is re-read, then recalc rebuilds the plan and
        // alarms from the new content.
        scope.launch { ServerRepo.refresh(context); status.value = syncStatus(context); recalc(context) }
    }
    Text(status.value, color = TextLo, fontSize = 11.sp)
    Spacer(Modifier.height(18.dp))

    SectionTitle("Обновление приложения")
    PillButton("Проверить обновление", Modifier.fillMaxWidth()) {
        scope.launch { update.value = Updater.check(context); checked.value = true }
    }
    val info = update.value
    // Example: 5242880 bytes / 1048576 (1024·1024) shows "5.0 МБ".
    if (checked.value) Text(
        if (info == null) "Новее установленной версии нет"
        else "Доступна версия ${info.latestName} · %.1f МБ".format(info.bytes / 1048576.0),
        color = TextHi, fontSize = 12.sp)
    if (info != null) {
        Spacer(Modifier.height(8.dp))
        // downloading is set true before launch, so the button disappears and a second tap cannot
        // start another download.
        if (!downloading.value) PillButton("Скачать и установить", Modifier.fillMaxWidth()) {
            progress.intValue = 0; downloading.value = true
            // Тост об ошибке показывается только из главного потока.
            scope.launch(Dispatchers.Main) { downloadUpdate(context, progress, downloading) }
        }
        // -1: сервер не сообщил длину.
        else if (progress.intValue < 0) LinearProgressIndicator(Modifier.fillMaxWidth())
        else LinearProgressIndicator({ progress.intValue / 100f }, Modifier.fillMaxWidth())
    }
    Spacer(Modifier.height(18.dp))

    SectionTitle("Данные в облаке")
    if (!loggedIn.value) {
        FieldLabel("Имя")
        OutlinedTextField(user.value, { user.value = it }, Modifier.fillMaxWidth(), singleLine = true,
            shape = RoundedCornerShape(14.dp))
        FieldLabel("Пароль")
        OutlinedTextField(password.value, { password.value = it }, Modifier.fillMaxWidth(), singleLine = true,
            visualTransformation = PasswordVisualTransformation(), shape = RoundedCornerShape(14.dp))
        Spacer(Modifier.height(10.dp))
        PillButton("Войти", Modifier.fillMaxWidth()) {
            scope.launch {
                // The username is trimmed both here and when saved, and the password is sent
                // exactly as typed.
                val body = JSONObject().put("username", user.value.trim()).put("password", password.value).toString()
                // The token is null if the request failed, the body is not JSON, or it has no
                // "token" field.
                val token = request(context, "POST", "/api/auth/login", body)
                    ?.let { runCatching { JSONObject(it).getString("token") }.getOrNull() }
                if (token != null) AuthStore.save(context, token, user.value.trim())
                // Read back from AuthStore rather than set directly.
                loggedIn.value = AuthStore.loggedIn(context)
                cloudMsg.value = if (token != null) "" else "Не удалось войти"
            }
        }
    } else {
        Text("Вход: ${AuthStore.username(context)}", color = TextHi, fontSize = 12.sp)
        Spacer(Modifier.height(8.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            PillButton("Отправить", Modifier.weight(1f)) {
                scope.launch {
                    // Any 2xx counts as success, even an empty body.
                    val ok = request(context, "PUT", "/api/snapshot", SyncData.gather(context).toString()) != null
                    cloudMsg.value = if (ok) "Данные отправлены" else "Не удалось отправить данные"
                }
            }
            PillButton("Получить", Modifier.weight(1f)) {
                scope.launch {
                    // A body that fails to parse as JSON is treated like a network failure.
                    val blob = request(context, "GET", "/api/snapshot")
                        ?.let { runCatching { JSONObject(it) }.getOrNull() }
                    if (blob != null) {
                        SyncData.apply(context, blob)
                        // The snapshot is written first, so the re-reads and recalc below see the
                        // received data.
                        profiles.value = ProfileStore.all(context); activeId.value = ProfileStore.activeId(context)
                        recalc(context); onTheme(ThemeStore.load(context))
                    }
                    cloudMsg.value = if (blob != null) "Данные получены" else "Не удалось получить данные"
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        PillButton("Выйти", Modifier.fillMaxWidth(), destructive = true) {
            // Only clears local login state; nothing is sent to the server.
            AuthStore.clear(context); loggedIn.value = false; cloudMsg.value = ""
        }
    }
    if (cloudMsg.value.isNotEmpty()) Text(cloudMsg.value, color = TextLo, fontSize = 11.sp)
    Spacer(Modifier.height(18.dp))
}

/**
 * A stored error takes precedence over the time of the last sync. lastSync is epoch millis, and 0
 * means never.
 */
private fun syncStatus(c: Context): String = when {
    ServerStore.lastError(c).isNotBlank() -> "Ошибка: ${ServerStore.lastError(c)}"
    ServerStore.lastSync(c) > 0 -> "Синхронизировано: " +
        SimpleDateFormat("dd.MM.yyyy HH:mm", Locale("ru")).format(Date(ServerStore.lastSync(c)))
    else -> "Синхронизации ещё не было"
}

/**
 * Вход и снимок данных: запрос к адресу из ServerStore с токеном AuthStore. Тело ответа, или null при
 * ошибке сети и не-2xx (204 даёт "").
 */
private suspend fun request(c: Context, method: String, path: String, body: String? = null): String? =
    withContext(Dispatchers.IO) {
        // Bad URLs, timeouts and IO errors all become null instead of throwing.
        runCatching {
            val conn = URL(ServerStore.url(c) + path).openConnection() as HttpURLConnection
            try {
                // Connect and read each give up after 8 seconds.
                conn.requestMethod = method; conn.connectTimeout = 8000; conn.readTimeout = 8000
                conn.setRequestProperty("Content-Type", "application/json")
                // The token is attached only when logged in, so the login call itself goes out
                // without one.
                if (AuthStore.loggedIn(c)) conn.setRequestProperty("Authorization", "Bearer " + AuthStore.token(c))
                // toByteArray encodes the body as UTF-8.
                if (body != null) { conn.doOutput = true; conn.outputStream.use { it.write(body.toByteArray()) } }
                if (conn.responseCode in 200..299) conn.inputStream.bufferedReader().use { it.readText() } else null
            } finally { conn.disconnect() }
        }.getOrNull()
    }
