package ru.belmetro.beehivedlna

import android.graphics.Bitmap
import android.graphics.Canvas

import java.io.File

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app as Android's launcher would and runs it for launcher.seconds (10 by default), then
 * prints the texts on the screen and writes the window to target/screen.png. Not part of the test
 * run: README's start command runs it inside the media server's namespace.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {
    @Test
    fun start() {
        val host = Host().launch()
        host.run(System.getProperty("launcher.seconds", "10").toLong())

        val view = host.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }

        println("== ${host.activity.javaClass.simpleName}")
        host.texts().forEach { println(it) }
        host.shutdown()
    }
}
