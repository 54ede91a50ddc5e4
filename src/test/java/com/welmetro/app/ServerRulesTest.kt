/*
 * Exercises the sync and update code against local HTTP servers: a CloudServer over a temporary
 * copy of stubs/server, and serving, a raw socket that answers every request with fixed bytes and
 * any declared length. The tests cover content versioning in ServerRepo.refresh and ContentCache,
 * the failure path on malformed JSON, what SyncData gathers and applies per profile, and the
 * checks Updater.download makes on an APK before Updater.install hands it on through the file
 * provider.
 */
package com.welmetro.app

import android.app.Application
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import androidx.test.core.app.ApplicationProvider
import com.welmetro.stubs.CloudServer
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.time.LocalDate
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ServerRulesTest {
    @get:Rule val tmp = TemporaryFolder()
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    /** Answers every request on a loopback port with [body] under a declared length of [declared] bytes. */
    private fun <T> serving(body: ByteArray, declared: Int = body.size, block: () -> T): T =
        ServerSocket(0, 8, InetAddress.getLoopbackAddress()).use { ss ->
            thread(isDaemon = true) {
                // accept throws once the socket is closed; runCatching ends the daemon thread
                // quietly.
                runCatching { while (true) ss.accept().use { s ->
                    val r = s.getInputStream().bufferedReader()
                    // Reads up to the blank line that ends the request headers; any request body
                    // is ignored.
                    while (!r.readLine().isNullOrEmpty()) Unit
                    // A declared length larger than the body simulates a truncated download;
                    // Connection: close lets the client read to end of stream.
                    s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: $declared\r\nConnection: close\r\n\r\n".toByteArray() + body)
                } }
            }
            // Port 0 picked a free loopback port, and the app is pointed at it.
            ServerStore.setUrl(ctx, "http://${ss.inetAddress.hostAddress}:${ss.localPort}")
            // The block runs while the socket is open, and use closes it afterwards.
            block()
        }

    @Test fun contentIsFetchedWhenVersionsDifferAndKeptOnlyWhenItParses() = runBlocking {
        // Working on a copy keeps the later file rewrites out of stubs/server.
        val data = tmp.newFolder().also { File("stubs/server").copyRecursively(it) }
        CloudServer(data, File(data, "app.apk")).use { server ->
            ServerStore.setUrl(ctx, server.url)
            assertTrue(ServerRepo.refresh(ctx))
            val v = ContentCache.version(ctx, "supplements")
            // The body changes but the version does not, so the next refresh fetches nothing and
            // "{}" stays.
            ContentCache.write(ctx, "supplements", "{}")
            ServerRepo.refresh(ctx)
            assertEquals("{}", ContentCache.read(ctx, "supplements"))
            // A cached version above the server's is replaced too: any difference counts.
            ContentCache.setVersion(ctx, "supplements", v + 1)
            ServerRepo.refresh(ctx)
            assertEquals(File(data, "supplements.json").readText(), ContentCache.read(ctx, "supplements"))
            File(data, "supplements.json").writeText("[not json")
            // Refresh still reports success, but the cached version stays v, so the unparsable
            // body was not taken in.
            assertTrue(ServerRepo.refresh(ctx))
            assertEquals(v, ContentCache.version(ctx, "supplements"))
        }
    }

    @Test fun badJsonKeepsStoredKeysAndFailsTheSync() {
        ConfigStore.save(ctx, """{"yandexKey": "k1"}""")
        // The body is not JSON, so refresh returns false.
        assertFalse(serving("{oops".toByteArray()) { runBlocking { ServerRepo.refresh(ctx) } })
        assertEquals("k1", ConfigStore.yandexKey(ctx))
        assertTrue(ServerStore.lastError(ctx).isNotBlank())
        // No successful sync has happened, so lastSync stays 0.
        assertEquals(0L, ServerStore.lastSync(ctx))
    }

    @Test fun snapshotNamesEachKnownProfilesFilesAndApplySkipsExcluded() {
        // Saving a new profile makes it active, so each following setCity writes to that profile's
        // settings.
        ProfileStore.save(ctx, Profile("a", "Аня", "ж", 30, 165, 55, "1-3", "", "home"))
        SettingsStore.setCity(ctx, "Казань")
        ProfileStore.save(ctx, Profile("b", "Борис", "м", 40, 180, 85, "<1", "", "home"))
        SettingsStore.setCity(ctx, "Омск")
        DayNoteStore.setNote(ctx, LocalDate.now(), "бег")
        // A prefs file for a profile id that ProfileStore does not know.
        ctx.getSharedPreferences("usn_settings__gone", 0).edit().putString("city", "Тверь").commit()
        // Prefs are keyed by SharedPreferences file name, and each entry is an object holding its
        // value.
        val prefs = SyncData.gather(ctx).getJSONObject("prefs")
        assertEquals("Казань", prefs.getJSONObject("usn_settings__a").getJSONObject("city").getString("value"))
        assertEquals("Омск", prefs.getJSONObject("usn_settings__b").getJSONObject("city").getString("value"))
        assertTrue(prefs.has("usn_daynote__b"))
        assertFalse(prefs.has("usn_settings__gone"))
        AuthStore.save(ctx, "t1", "user")
        // Applying an empty usn_auth leaves the saved token as it was.
        SyncData.apply(ctx, JSONObject().put("prefs", JSONObject().put("usn_auth", JSONObject())))
        assertEquals("t1", AuthStore.token(ctx))
    }

    @Test fun downloadKeepsOnlyWholeSignedApkOfAtLeastOneMegabyteAndInstallGetsIt() {
        // A SigningInfo holding exactly one signature.
        fun signer(hex: String) = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(hex))) }
        val pm = shadowOf(ctx.packageManager)
        pm.getInternalMutablePackageInfo(ctx.packageName).signingInfo = signer("0a0b")
        // The archive info is registered for the cache path where the download writes update.apk.
        fun archiveSignedBy(hex: String) = pm.setPackageArchiveInfo(File(ctx.cacheDir, "update.apk").path,
            PackageInfo().apply { packageName = ctx.packageName; signingInfo = signer(hex) })
        fun download(body: ByteArray, declared: Int = body.size) =
            serving(body, declared) { runBlocking { Updater.download(ctx) {} } }
        // 1.2 MB passes the one-megabyte minimum.
        val apk = ByteArray(1_200_000) { it.toByte() }
        archiveSignedBy("0a0b")
        Updater.install(ctx, download(apk)!!)
        assertEquals("content://com.welmetro.app.fileprovider/updates/update.apk",
            shadowOf(ctx as Application).nextStartedActivity.data.toString())
        // 900,000 bytes is under the minimum, so no file is returned.
        assertNull(download(apk.copyOf(900_000)))
        // 1000 bytes more are declared than sent, so the incomplete file is rejected.
        assertNull(download(apk, apk.size + 1000))
        archiveSignedBy("0c0d")
        // A different signer than the installed app's is rejected.
        assertNull(download(apk))
    }
}
