/*
 * Robolectric tests of the app's version check and APK update, run against a MockWebServer. The
 * server answers the version path with whatever versionReply builds, answers /app.apk with fixed
 * random bytes, and answers any other path with 404. Tests set the reply before they start the
 * app, call the bridge or call AppRepository. They then wait for an ACTION_VIEW install intent and
 * compare the saved file with the served bytes, or they check the fields that AppRepository
 * returns.
 */
package nz.co.renbelix.megaplus_pos_android_main.utils

import android.content.Intent
import nz.co.renbelix.megaplus_pos_android_main.bridge
import nz.co.renbelix.megaplus_pos_android_main.idleUntil
import nz.co.renbelix.megaplus_pos_android_main.repository.AppRepository
import nz.co.renbelix.megaplus_pos_android_main.startPos
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import androidx.core.content.FileProvider
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetAddress
import java.net.URL
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class UpdateAppTest {
    /**
     * A fixed seed gives the same 200,000 bytes on every run, which is many passes of an 8192-byte
     * copy buffer.
     */
    private val apk = Random(7).nextBytes(200_000)
    /**
     * The var holds a lambda so that serve can swap it and each request gets a new MockResponse;
     * the same-version test relies on this default reply.
     */
    private var versionReply = { MockResponse().setBody("""{"code":0,"data":{"version":"1.0.0","version_code":1,"download_url":"x"},"msg":"","timestamp":1}""") }
    /**
     * Starts on loopback at the port of the URL in pos.api.base.url; URL throws if the property is
     * unset, and start fails if that port is taken.
     */
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = when (request.path) {
                "/api/v1/pos/app/version/main/" -> versionReply()
                "/app.apk" -> MockResponse().setBody(Buffer().write(apk))
                else -> MockResponse().setResponseCode(404)
            }
        }
        // The update server the app is pointed at (pom.xml sets pos.api.base.url).
        start(InetAddress.getLoopbackAddress(), URL(System.getProperty("pos.api.base.url")).port)
    }

    /**
     * Clears the private static sCache of androidx FileProvider by reflection, so getUriForFile
     * rebuilds its roots from this test's filesDir.
     */
    @Before
    fun forgetFileProviderRoots() {
        // FileProvider keeps its roots for the process, and each Robolectric test has new folders.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    @After
    fun tearDown() = server.shutdown()

    private fun serve(body: String) {
        versionReply = { MockResponse().setBody(body) }
    }

    /**
     * The name goes into app_name, and installPageFor expects it as the saved file's name:
     * newer("bridge.apk") leads to filesDir/bridge.apk.
     */
    private fun newer(name: String) = """{"code":0,"data":{"version":"1.2.0","version_code":3,"app_name":"$name",
        "download_url":"${server.url("/app.apk")}","release_notes":null},"md5":null,"msg":"ok","timestamp":1}"""

    private fun installPageFor(activity: android.app.Activity, name: String) {
        var install: Intent? = null
        idleUntil {
            // Drains started activities up to the first ACTION_VIEW; the sequence ends at the null
            // returned once none is left, and intents skipped here are lost.
            install = generateSequence { shadowOf(activity).nextStartedActivity }.find { it.action == Intent.ACTION_VIEW }
            install != null
        }
        assertEquals("application/vnd.android.package-archive", install!!.type)
        assertTrue(install!!.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertArrayEquals(apk, File(activity.filesDir, name).readBytes())
    }

    @Test
    fun aNewerVersionAtStartIsDownloadedAndOpensTheInstallPage() {
        serve(newer("pos-1.2.0.apk"))
        installPageFor(startPos(), "pos-1.2.0.apk")
    }

    @Test
    fun theSameVersionDownloadsNothingAndBridgeUpdateAppChecksAgain() {
        val activity = startPos()
        idleUntil { server.requestCount == 1 }
        // The 300 ms wait checks that no second request follows the first.
        Thread.sleep(300)
        assertEquals(1, server.requestCount)

        serve(newer("bridge.apk"))
        activity.bridge().updateApp()
        installPageFor(activity, "bridge.apk")
    }

    @Test
    fun versionsCompareByNumberPartByPart() {
        val versions = VersionUtils()
        // Parts compare as numbers: 10 > 9 in the second part, though "10" sorts before "9" as
        // text.
        assertTrue(versions.checkVersionUpdate("1.10.0", "1.9.9") > 0)
        assertTrue(versions.checkVersionUpdate("2", "1.99.99") > 0)
        assertTrue(versions.checkVersionUpdate("1.0.1", "1.0.10") < 0)
        assertEquals(0, versions.checkVersionUpdate("1.0", "1.0.0"))
        assertTrue(versions.checkVersionUpdate("", "1.0.0") < 0)
    }

    @Test
    fun repositoryFallsBackToAPlaceholderUnlessCodeZeroWithData() {
        serve(newer("a.apk"))
        assertEquals("1.2.0", AppRepository.getAppVersion().version)
        for (body in listOf("""{"code":1,"data":{"version":"9.0.0","version_code":9,"download_url":"x"},"msg":"","timestamp":1}""",
            """{"code":0,"data":null,"msg":"","timestamp":1}""", "not json", "500")) {
            serve(body)
            // serve always answers 200, so the "500" case needs a reply with that status instead.
            if (body == "500") versionReply = { MockResponse().setResponseCode(500) }
            val placeholder = AppRepository.getAppVersion()
            assertEquals("", placeholder.version)
            // The placeholder's download_url is the text null, not a null reference.
            assertEquals("null", placeholder.download_url)
        }
        server.shutdown()
        assertEquals("", AppRepository.getAppVersion().version)
    }
}
