/*
 * Tests the streaming screen for a device already paired as d1, with the mock backend serving
 * display info, the playlist and short HLS videos. The display info and playlist bodies are read
 * from vars when each request arrives, so a test changes the backend's answers by reassigning them
 * mid-run. Waits count virtual looper seconds, so refresh and retry periods pass quickly.
 */
package dev.renvanex.tv

import android.view.WindowManager
import dev.renvanex.tv.data.local.LocalDataManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class StreamingScreenTest : AppTest() {
    private val base get() = server.url("/").toString()
    private var displayInfo = """{"city":"Campinas","state":"SP","temperature":27.4,"interface_settings":
        {"primary_background_color":"#FF123456","primary_text_color":"#FFEEEEEE","title_text":"Clínica Sorriso","slogan":"Seu sorriso primeiro"}}"""
    private var playlist = "[]"

    /**
     * Also called again inside a test to restore the working routes after they were replaced with
     * errors.
     */
    @Before fun pairAndServe() {
        LocalDataManager(context).saveDeviceId("d1")
        routes["GET /devices/d1/display-info"] = { MockResponse().setBody(displayInfo) }
        routes["GET /devices/d1/playlists/videos"] = { MockResponse().setBody(playlist) }
        // Every video's single segment is the same clip from the test resources, whichever
        // playlist names it.
        routes["GET /v/seg.ts"] = { MockResponse().setBody(Buffer().write(javaClass.getResource("/clip.ts")!!.readBytes())) }
    }

    /** An HLS video at /v/name.m3u8 that lasts the given seconds. */
    private fun video(name: String, seconds: Int): String {
        // Builds a VOD playlist with one segment of the given length and an end tag, so the player
        // treats it as finished after that many seconds; video("a", 1) yields a one-second video.
        routes["GET /v/$name.m3u8"] = json("#EXTM3U\n#EXT-X-TARGETDURATION:$seconds\n#EXT-X-PLAYLIST-TYPE:VOD\n#EXTINF:$seconds.0,\nseg.ts\n#EXT-X-ENDLIST\n")
        return """{"url":"${base}v/$name.m3u8"}"""
    }

    /**
     * Gives the URI of the item the player is on, or null while there is no player or no item.
     */
    private fun playing() = streamingViewModel().player?.currentMediaItem?.localConfiguration?.uri?.toString()

    private fun keepsScreenOn() = activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0

    @Test fun thePanelShowsTheDisplayInfoAndTheClock() {
        startApp()
        waitForText("Clínica Sorriso")
        val texts = activity.visibleTexts()
        val date = SimpleDateFormat("d 'de' MMM", Locale("pt", "BR")).format(Date())
        // The 27.4 from the display info must show as "27°C", and the date uses Brazilian
        // Portuguese month abbreviations.
        for (text in listOf("Seu sorriso primeiro", "Campinas - SP", "27°C", date)) assertTrue("$text in $texts", text in texts)
        assertTrue(texts.toString(), texts.any { it.matches(Regex("\\d\\d:\\d\\d")) })
    }

    @Test fun emptyInterfaceSettingsShowTheDefaults() {
        displayInfo = """{"city":"Campinas","state":"SP","temperature":27.4,"interface_settings":
            {"primary_background_color":"","primary_text_color":"azul","title_text":""}}"""
        startApp()
        waitForText("Campinas - SP")
        assertTrue("Bem-vindo(a) à nossa clínica!" in activity.visibleTexts())
        assertTrue("Sorrir leve, viver bem." in activity.visibleTexts())
    }

    @Test fun anEmptyPlaylistShowsItsMessage() {
        startApp()
        waitForText("Nenhum vídeo encontrado para reprodução.")
    }

    @Test fun aFailedFirstLoadIsRetriedAndItsErrorClears() {
        playlist = "[${video("a", 60)}]"
        routes["GET /devices/d1/display-info"] = json("boom", 500)
        routes["GET /devices/d1/playlists/videos"] = json("boom", 500)
        startApp()
        waitForText("Falha ao carregar configuração: 500 - boom")
        pairAndServe()
        // Allows up to 31 virtual seconds for the app's retry to succeed against the restored
        // routes.
        waitForText("Campinas - SP", 31)
        assertEquals("${base}v/a.m3u8", playing())
        assertTrue(activity.visibleTexts().toString(), activity.visibleTexts().none { it.startsWith("Falha") })
    }

    @Test fun theVideosPlayInTurnOnEndAndOnErrorBackToTheFirst() {
        // The second URL has no route, so it fails with a 404; the player must move past it and
        // wrap back to the first video.
        playlist = "[${video("a", 1)},{\"url\":\"${base}v/missing.m3u8\"}]"
        startApp()
        val seen = mutableListOf<String?>()
        waitUntil(20, "three videos in turn") {
            playing()?.let { if (it != seen.lastOrNull()) seen += it }
            seen.size == 3
        }
        assertEquals(listOf("${base}v/a.m3u8", "${base}v/missing.m3u8", "${base}v/a.m3u8"), seen)
    }

    @Test fun theRefreshRestartsAChangedPlaylistAndReadsTheDisplayInfoAgain() {
        playlist = "[${video("a", 1)},${video("b", 60)}]"
        startApp()
        waitUntil(what = "the second video") { playing() == "${base}v/b.m3u8" }
        // Changed while b is playing; the refresh must restart from the new first video and pick
        // up the new city.
        playlist = "[${video("c", 60)},${video("b", 60)}]"
        displayInfo = """{"city":"Santos","state":"SP","temperature":20.0}"""
        waitUntil(16, "the changed playlist's first video") { playing() == "${base}v/c.m3u8" }
        waitForText("Santos - SP", 31)
    }

    @Test fun aFailedRefreshShowsItsErrorAndDeviceNotFoundReturnsToPairing() {
        playlist = "[${video("a", 60)}]"
        startApp()
        waitUntil(what = "the video") { playing() != null }
        routes["GET /devices/d1/playlists/videos"] = json("boom", 500)
        waitForText("Falha ao pegar playlist: 500 - boom", 16)
        // A 404 with "Device not found" must clear the stored id and send the app back to pairing.
        routes["GET /devices/d1/playlists/videos"] = json("""{"message":"Device not found"}""", 404)
        routes["POST /temporary-device-tokens"] = json("""{"device_token":"NEW001"}""", 201)
        waitForText("NEW001", 16)
        assertEquals(null, LocalDataManager(context).getDeviceId())
    }

    @Test fun theScreenStaysOnOnlyWhileStreamingIsResumed() {
        startApp()
        assertTrue(keepsScreenOn())
        controller.pause()
        assertTrue(!keepsScreenOn())
        controller.resume()
        assertTrue(keepsScreenOn())
        routes["GET /devices/d1/display-info"] = json("""{"message":"Device not found"}""", 404)
        // Leaving streaming after a device-not-found answer must also clear the keep-screen-on
        // flag.
        waitUntil(31, "leaving the streaming screen") { !keepsScreenOn() }
    }
}
