/*
 * A smoke run rather than a check: it asserts nothing, so it fails only if something throws.
 */
package com.alvatix.kxmyhj

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start under Robolectric (README): launches it as Android would, lets it run, then
 * writes a PNG of the screen and prints the text on it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        val host = AppHost().launch().run()
        // The screen.png system property picks the file; by default it is target/screen.png under
        // the working directory.
        val png = File(System.getProperty("screen.png", "target/screen.png")).absoluteFile
        host.screenshot(png)
        println("Screen: ${host.activity?.javaClass?.simpleName}, written to $png")
        host.texts().forEach(::println)
    }
}
