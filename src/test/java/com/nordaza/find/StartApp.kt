package com.nordaza.find

import com.nordaza.find.activities.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app under Robolectric as Android's launcher does, prints what the main screen shows
 * and saves a screenshot of it: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    /**
     * Native graphics mode makes draw() render real pixels for the screenshot.
     */
    @Test
    fun start() {
        val splash = launchApp()
        // Fails unless the splash asked Android to start MainActivity.
        val main = splash.started(MainActivity::class.java).get()
        println("${main.javaClass.simpleName} shows: ${main.shownTexts()}")
        val file = File("target/screenshots/main.png")
        main.saveScreenshot(file)
        println("Screenshot: ${file.absolutePath}")
    }
}
