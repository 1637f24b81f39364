// Stand-in for the device that hosts the app: runs MainActivity under Robolectric against the stub
// API server (stubs/server). It does the host's part and no more: installs the ProcessLifecycleOwner
// provider, points the API setting at the server and drives the main looper. Started with the
// README's start command; it prints the texts on screen and writes target/app-host.png
// where Robolectric has native graphics.
package com.ixrotix.hanja.host

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.ProcessLifecycleOwnerInitializer
import com.ixrotix.hanja.R
import com.ixrotix.hanja.stub.StubApiServer
import com.ixrotix.hanja.view.MainActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class AppHost {
    @Test
    fun start() {
        val server = Host.startServer()
        val activity = Host.launchMain().get()
        Host.idleUntil { (activity.findViewById<ViewGroup>(R.id.list)?.childCount ?: 0) > 0 }
        println("== On screen:\n" + Host.screenTexts(activity.window.decorView).joinToString("\n"))
        // Robolectric ships native graphics for x86_64 only; the pom's host profile turns them on there.
        if (System.getProperty("robolectric.graphicsMode") == "NATIVE") {
            val png = File("target/app-host.png")
            Host.screenshot(activity.window.decorView, png)
            println("== Screenshot: ${png.absolutePath}")
        } else {
            println("== No screenshot: Robolectric has no native graphics on this machine")
        }
        server.stop()
    }
}

object Host {
    /** Starts the stub API server and points the app's one API setting at it. */
    fun startServer(): StubApiServer {
        val server = StubApiServer.start()
        System.setProperty("hanja.api.base", server.baseUrl)
        return server
    }

    /** Runs the main looper until the condition holds; HTTP answers arrive from other threads. */
    fun idleUntil(timeoutMillis: Long = 10000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMillis
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return true
            if (System.currentTimeMillis() > end) return false
            Thread.sleep(10)
        }
    }

    /** Starts MainActivity as a launcher would and waits through the intro and the ad flow. */
    fun launchMain(intent: Intent? = null): ActivityController<MainActivity> {
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer::class.java)
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        idleUntil { controller.get().findViewById<View>(R.id.nav_view) != null }
        return controller
    }

    fun screenTexts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { screenTexts(view.getChildAt(it)) }
        view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
        else -> emptyList()
    }

    fun screenshot(view: View, file: File) {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
