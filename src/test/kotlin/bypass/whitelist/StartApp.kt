/*
 * Run as a Robolectric test, it starts WlbStubServer on the way.port system property (default
 * 8080) and points RendezvousClient at that server. It then activates through the activation
 * screen and opens MainActivity. Once the server list has loaded it prints every visible text and
 * renders the window into target/screen.png; NATIVE graphics mode makes the drawing produce real
 * pixels.
 */
package bypass.whitelist

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import bypass.whitelist.way.RendezvousClient
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import stubs.WlbStubServer

/**
 * The README's start command (not a test): starts the activation server stand-in on
 * 127.0.0.1:${way.port}, activates through the activation screen, opens the launcher activity,
 * prints the texts on screen and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val server = WlbStubServer(Integer.getInteger("way.port", 8080)).start()
        RendezvousClient.url = "${server.url}/rendezvous"
        val link = server.activationLink(server.addAccount())
        println("activation server stand-in on ${server.url}\nactivation link: $link")

        // Without a token this first launch sends the user to activation, as the app does on a
        // first start.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val activation = Robolectric.buildActivity(ActivationActivity::class.java).setup().get()
        activation.findViewById<EditText>(R.id.deeplinkInput).setText(link)
        activation.findViewById<Button>(R.id.activateBtn).performClick()

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Waits for the server list so that the output shows it.
        awaitUntil { main.currentServers().isNotEmpty() }
        val root = main.window.decorView
        printTexts(root)
        // The bitmap takes the laid-out size of the decor view; the path is relative to the
        // working directory, whose target folder must exist.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: target/screen.png")
        server.stop()
    }

    private fun printTexts(view: View) {
        // Anything not VISIBLE is skipped together with all of its children.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotEmpty()) println(view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
