package dev.renvanex.tv

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/**
 * Not a test (Surefire's default run skips the name): the README's start command,
 * `mvn test -Dtest=AppStart -Dapp.seconds=N [-Dapp.reopen=S]`. It runs the real MainActivity in
 * about real time against the backend that the backend_url setting names, prints the screen's
 * texts at each change and saves a PNG of the screen then under target/screens. With app.reopen,
 * the activity is closed at second S and a new one opened in the same app, as a person reopening it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class AppStart {
    @Test fun run() {
        val seconds = System.getProperty("app.seconds", "20").toDouble()
        val reopenAt = System.getProperty("app.reopen")?.toDouble()
        val screens = File("target/screens").apply { deleteRecursively(); mkdirs() }
        var controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val start = System.nanoTime()
        var lastTexts: List<String>? = null
        var reopened = false
        while (true) {
            val at = (System.nanoTime() - start) / 1e9
            if (at >= seconds) break
            if (reopenAt != null && !reopened && at >= reopenAt) {
                println("[%6.1fs] closing the activity and opening it again".format(at))
                controller.pause().stop().destroy()
                controller = Robolectric.buildActivity(MainActivity::class.java).setup()
                reopened = true
                lastTexts = null
            }
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
            Thread.sleep(16)
            val activity = controller.get()
            val texts = activity.visibleTexts()
            if (texts != lastTexts) {
                lastTexts = texts
                val decor = activity.window.decorView
                val bitmap = Bitmap.createBitmap(decor.width.coerceAtLeast(1), decor.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
                decor.draw(Canvas(bitmap))
                val png = File(screens, "screen-%06.1fs.png".format(at))
                png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("[%6.1fs] %s  (%s)".format(at, texts.joinToString(" | "), png))
            }
        }
        controller.pause().stop().destroy()
    }
}
