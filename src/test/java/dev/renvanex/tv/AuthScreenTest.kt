/*
 * Drives the pairing flow against the mock backend: registration, polling of the code's status,
 * linking, failures, and a restart before linking. Each token POST answers with the next code from
 * a queue, so a second registration shows up as CODE02 appearing on screen.
 */
package dev.renvanex.tv

import android.os.Build
import dev.renvanex.tv.data.local.LocalDataManager
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class AuthScreenTest : AppTest() {
    private val codes = ArrayDeque(listOf("CODE01", "CODE02"))

    @Before fun issueCodes() {
        routes["POST /temporary-device-tokens"] = { MockResponse().setResponseCode(201).setBody("""{"device_token":"${codes.removeFirst()}"}""") }
        // Until a test overrides this route, polling CODE01 answers "unlinked" and the app keeps
        // showing the code; CODE02 has no route and gets a 404.
        routes["GET /temporary-device-tokens/CODE01/check-status"] = json("""{"device_id":null,"is_authenticated":false}""")
    }

    @Test fun registersTheDeviceAndShowsItsCodeAndQrCode() {
        startApp()
        waitForText("CODE01")
        waitUntil(4, "the first poll") { requested("GET /temporary-device-tokens/CODE01/check-status") > 0 }
        val texts = activity.visibleTexts()
        assertTrue(texts.toString(), "QR code do código CODE01" in texts && texts.none { it.startsWith("Erro") })
        // The registration body names the device by manufacturer and model from android.os.Build.
        val body = received.first { it.method == "POST" }.body.readUtf8()
        assertEquals("""{"device_identifier":"${Build.MANUFACTURER} ${Build.MODEL}"}""", body)
    }

    @Test fun aLinkedCodeDeletesTheTokenAndTurnsToStreaming() {
        routes["GET /temporary-device-tokens/CODE01/check-status"] = json("""{"device_id":"d1","is_authenticated":true}""")
        routes["DELETE /temporary-device-tokens/devices/d1"] = { MockResponse().setResponseCode(204) }
        startApp()
        // The default welcome title marks that the streaming screen is now shown.
        waitForText("Bem-vindo(a) à nossa clínica!")
        assertEquals(1, requested("DELETE /temporary-device-tokens/devices/d1"))
        assertEquals("d1", LocalDataManager(context).getDeviceId())
    }

    @Test fun aFailedDeleteRegistersAgain() {
        routes["GET /temporary-device-tokens/CODE01/check-status"] = json("""{"device_id":"d1","is_authenticated":true}""")
        routes["DELETE /temporary-device-tokens/devices/d1"] = json("{}", 500)
        startApp()
        // A 500 on DELETE leaves no device id stored, and the app registers again, receiving the
        // queue's second code.
        waitForText("CODE02")
        assertEquals(null, LocalDataManager(context).getDeviceId())
    }

    @Test fun a400FromCheckStatusBringsANewCode() {
        routes["GET /temporary-device-tokens/CODE01/check-status"] = json("""{"message":"Invalid token"}""", 400)
        startApp()
        waitForText("CODE02")
    }

    @Test fun anErrorStatusOrNoServerShowsTheError() {
        routes["POST /temporary-device-tokens"] = json("boom", 500)
        startApp()
        waitForText("Falha ao registrar dispositivo: 500 - boom")
        // Closing the app and stopping the server makes the next start fail at the network level
        // instead of with an HTTP status.
        controller.pause().stop().destroy()
        server.shutdown()
        startApp()
        waitForText("Erro de rede: Verifique sua conexão.")
    }

    @Test fun aRestartBeforeLinkingShowsTheStoredCodeAndKeepsPolling() {
        startApp()
        waitForText("CODE01")
        controller.pause().stop().destroy()
        val polls = requested("GET /temporary-device-tokens/CODE01/check-status")
        startApp()
        waitForText("CODE01")
        waitUntil(what = "polling after the restart") { requested("GET /temporary-device-tokens/CODE01/check-status") > polls }
        // A single POST in total shows that the restarted app reused the stored code instead of
        // registering again.
        assertEquals(1, requested("POST /temporary-device-tokens"))
    }
}
