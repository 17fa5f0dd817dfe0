/*
 * Opens the start screen and measures and lays out its window at exactly 1080 by 1920 pixels so
 * the bitmap has a fixed size whatever display Robolectric models. The picture is drawn with
 * native graphics, and only visible non-empty texts are listed.
 */
package pl.draterel.store_logger

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import pl.draterel.store_logger.activities.StartActivity
import java.io.File

/**
 * The README's start command, not part of the test suite: launches StartActivity through the real
 * manifest and application in Robolectric, saves app/target/screens/start.png and prints the texts.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(StartActivity::class.java).setup().visible().get()
        idleMain()
        val root = activity.window.decorView
        // Without an explicit exact measure and layout the decor view may have no size yet, and
        // draw() would give an empty picture.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 1920)
        val bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/screens/start.png").absoluteFile
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: $file")
        println("On screen:")
        textViews(root).filter { it.isShown && it.text.isNotEmpty() }.forEach { println("  " + it.text) }
    }
}
