package dev.renvanex.tv

import android.os.SystemClock
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import dev.renvanex.tv.ui.streaming.StreamingViewModel
import java.net.InetAddress
import java.util.Collections
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper

/**
 * Runs the real MainActivity under Robolectric against a MockWebServer at the address that the
 * backend_url setting names. routes maps "METHOD /path" to the answer; anything else is a 404.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val server = MockWebServer()
    val routes = mutableMapOf<String, () -> MockResponse>()
    val received: MutableList<RecordedRequest> = Collections.synchronizedList(mutableListOf())
    lateinit var controller: ActivityController<MainActivity>
    val activity get() = controller.get()

    @Before fun startServer() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                received += request
                return routes["${request.method} ${request.path}"]?.invoke() ?: MockResponse().setResponseCode(404)
            }
        }
        val url = context.getString(R.string.backend_url).toHttpUrl()
        server.start(InetAddress.getByName(url.host), url.port)
    }

    @After fun stopApp() {
        if (::controller.isInitialized) controller.pause().stop().destroy()
        // Compose's dispatchers stall in later tests if a runnable they posted is dropped.
        ShadowLooper.idleMainLooper()
        server.shutdown()
    }

    val context: android.content.Context get() = ApplicationProvider.getApplicationContext()

    fun json(body: String, code: Int = 200) = { MockResponse().setResponseCode(code).setBody(body) }

    fun startApp() {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    fun streamingViewModel() = ViewModelProvider(activity)[StreamingViewModel::class.java]

    /**
     * Lets the app run, virtual time going about ten times faster than real time, until check holds;
     * fails once the given virtual seconds and at least 10 real ones have passed.
     */
    fun waitUntil(seconds: Int = 10, what: String = "condition", check: () -> Boolean) {
        val start = SystemClock.uptimeMillis()
        val realStart = System.nanoTime()
        while (!check()) {
            if (SystemClock.uptimeMillis() - start > seconds * 1000L && System.nanoTime() - realStart > 10_000_000_000L) {
                fail("$what not reached in ${seconds}s; screen: ${activity.visibleTexts()}; requests: ${received.map { it.path }}")
            }
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            Thread.sleep(10)
        }
    }

    /** Waits for a shown text that starts with text. */
    fun waitForText(text: String, seconds: Int = 10) =
        waitUntil(seconds, "text '$text'") { activity.visibleTexts().any { it.startsWith(text) } }

    fun requested(route: String) = received.toList().count { "${it.method} ${it.path}" == route }
}
