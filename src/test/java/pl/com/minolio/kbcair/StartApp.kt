package pl.com.minolio.kbcair

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start: the app's host here is Robolectric. Launches OverviewActivity on the database that
 * firebase.database names, answers the location-permission request as app.permission says
 * (granted or denied, default denied), runs for app.seconds (default 3) and writes a screenshot.
 * Run by the README's start command; not part of the test run.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp : AppHost() {

    @Test
    fun start() {
        val activity = launch(System.getProperty("firebase.database"))
        run(activity, System.getProperty("app.permission") == "granted", System.getProperty("app.seconds", "3").toLong() * 1000)
        val window = activity.window.decorView
        val picture = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(picture))
        val file = File("target/screenshot.png")
        file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
    }
}
