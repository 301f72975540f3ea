package com.evrelor.extrafm

import android.graphics.Bitmap
import android.graphics.Canvas

import java.io.File

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (see the README), not a test: Robolectric creates ExtraApp from the manifest
 * and launches ScreenActivity against the server stand-in, runs the main looper for a while, and
 * saves what the screen shows as a PNG.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {

    @Test
    fun start() {
        TestHost.freshProcess()
        val activity = TestHost.launch()
        // start.seconds sets how long the app runs, 6 by default, so the end is 6 × 1000 ms from
        // now.
        val end = System.currentTimeMillis() + (System.getProperty("start.seconds") ?: "6").toLong() * 1000
        // idleUntil throws after 60 s, so a start.seconds above that fails instead of saving.
        TestHost.idleUntil(60) { System.currentTimeMillis() > end }

        val root = activity.window.decorView
        // The bitmap takes the window's size from the qualifiers: 360×640 dp at xhdpi (2×) gives
        // 720×1280 px.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File(System.getProperty("start.png") ?: "target/screen.png").absoluteFile
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen saved to $file")
        // Ends the activity and the service so nothing runs on after the picture is saved.
        TestHost.finish()
    }
}
