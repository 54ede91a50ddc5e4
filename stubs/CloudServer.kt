// Stand-in for the app's cloud server (the address typed into Профиль → Сервер, ServerStore.url).
// Not the real server: a small HTTP server on the loopback address that answers the app's requests
// from the files of a data folder and from what it is sent:
//   GET  /api/config              config.json as it is
//   GET  /api/content/manifest    {"supplements":{"version":N},"cooper":{"version":N}}, N from each file's bytes
//   GET  /api/content/{supplements,cooper}   that file
//   GET  /api/app/info            the given APK's versionCode/versionName (read by `aapt dump badging`) and size
//   GET  /download/app            the given APK
//   POST /api/auth/login          {"username","password"} → {"token"}; a name's first sign-in sets its password
//   GET/PUT /api/snapshot         the data snapshot of the signed-in user (Authorization: Bearer <token>)
// Users, tokens and snapshots live in memory while it runs. Started by the tests (see the README).
package com.welmetro.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.CRC32
import org.json.JSONObject

class CloudServer(private val dir: File, private val apk: File) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val passwords = ConcurrentHashMap<String, String>()
    private val users = ConcurrentHashMap<String, String>() // token → user
    private val snapshots = ConcurrentHashMap<String, ByteArray>()

    /** The address to type into the app. */
    val url: String get() = "http://${server.address.hostString}:${server.address.port}"

    init {
        server.createContext("/") { ex ->
            try { answer(ex, runCatching { route(ex) }.getOrElse { 400 to ByteArray(0) }) } finally { ex.close() }
        }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun route(ex: HttpExchange): Pair<Int, ByteArray> {
        val path = ex.requestURI.path
        return when {
            path == "/api/config" -> read(File(dir, "config.json"))
            path == "/api/content/manifest" -> ok(JSONObject().apply {
                for (name in CONTENT) File(dir, "$name.json").takeIf { it.isFile }
                    ?.let { put(name, JSONObject().put("version", version(it.readBytes()))) }
            })
            path.removePrefix("/api/content/") in CONTENT -> read(File(dir, path.removePrefix("/api/content/") + ".json"))
            path == "/api/app/info" -> ok(appInfo())
            path == "/download/app" -> read(apk)
            path == "/api/auth/login" && ex.requestMethod == "POST" -> login(JSONObject(ex.requestBody.readBytes().decodeToString()))
            path == "/api/snapshot" -> {
                val user = users[ex.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")]
                    ?: return 401 to ByteArray(0)
                when (ex.requestMethod) {
                    "PUT" -> { snapshots[user] = ex.requestBody.readBytes(); 204 to ByteArray(0) }
                    else -> snapshots[user]?.let { 200 to it } ?: (404 to ByteArray(0))
                }
            }
            else -> 404 to ByteArray(0)
        }
    }

    private fun login(o: JSONObject): Pair<Int, ByteArray> {
        val name = o.optString("username").trim()
        val password = o.optString("password")
        if (name.isEmpty() || passwords.getOrPut(name) { password } != password) return 401 to ByteArray(0)
        val token = UUID.randomUUID().toString()
        users[token] = name
        return ok(JSONObject().put("token", token).put("username", name))
    }

    private fun appInfo(): JSONObject {
        if (!apk.isFile) return JSONObject().put("exists", false)
        val badging = ProcessBuilder("aapt", "dump", "badging", apk.path).start().inputStream.bufferedReader().readText()
        fun attr(n: String) = Regex("$n='([^']*)'").find(badging)?.groupValues?.get(1).orEmpty()
        return JSONObject().put("exists", true).put("latestCode", attr("versionCode").toLongOrNull() ?: 0)
            .put("latestName", attr("versionName")).put("bytes", apk.length())
    }

    private fun version(bytes: ByteArray) = CRC32().apply { update(bytes) }.value.coerceAtLeast(1)
    private fun read(f: File) = if (f.isFile) 200 to f.readBytes() else 404 to ByteArray(0)
    private fun ok(o: JSONObject) = 200 to o.toString().toByteArray()

    private fun answer(ex: HttpExchange, r: Pair<Int, ByteArray>) {
        ex.sendResponseHeaders(r.first, if (r.second.isEmpty()) -1 else r.second.size.toLong())
        ex.responseBody.write(r.second)
    }

    private companion object {
        val CONTENT = listOf("supplements", "cooper")
    }
}
