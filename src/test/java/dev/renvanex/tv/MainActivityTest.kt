/*
 * Checks which screen the activity opens first: an unpaired device shows the code the backend
 * issued, and a paired one opens streaming.
 */
package dev.renvanex.tv

import dev.renvanex.tv.data.local.LocalDataManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MainActivityTest : AppTest() {
    @Test fun showsTheCodeThatTheBackendIssued() {
        routes["POST /temporary-device-tokens"] = json("""{"device_token":"ABC123"}""", 201)
        startApp()
        waitForText("ABC123")
    }

    @Test fun aPairedDeviceOpensTheStreamingScreenAtOnce() {
        LocalDataManager(context).saveDeviceId("d1")
        startApp()
        // This runs right after setup with no waiting, so the stored id must select streaming
        // during startup itself.
        assertTrue(activity.visibleTexts().toString(), "Bem-vindo(a) à nossa clínica!" in activity.visibleTexts())
        assertEquals(0, requested("POST /temporary-device-tokens"))
    }
}
