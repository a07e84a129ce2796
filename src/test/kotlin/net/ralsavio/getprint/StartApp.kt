package net.ralsavio.getprint

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app as a device does (`mvn -Pstart test`): the stand-ins run, the launcher intent
 * opens the app, and the screen that then shows is saved to target/screen.png with its name and
 * visible texts printed.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test fun start() {
        StandIns(printerPort = 9100).use { standIns ->
            println("Merchant API stand-in: https://${standIns.site}/api/merchant/ (sign in as owner / margherita)")
            var screen = open(launcherIntent())
            while (screen.isFinishing) screen = open(shadowOf(screen).nextStartedActivity)
            idleUntil { true }
            val root = screen.window.decorView
            val png = File("target/screen.png")
            Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888).also { root.draw(Canvas(it)) }
                .compress(Bitmap.CompressFormat.PNG, 100, png.outputStream())
            println("Screen: ${screen.javaClass.simpleName} (${png.path})")
            texts(root).forEach { println("  $it") }
        }
    }

    /** Creates the activity [intent] names; as on a device, one that finishes in onCreate goes no further. */
    private fun open(intent: Intent): Activity {
        val controller = Robolectric.buildActivity(
            Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent).create()
        if (!controller.get().isFinishing) controller.start().postCreate(null).resume().visible()
        return controller.get()
    }

    private fun texts(v: View): List<String> = when {
        !v.isShown -> emptyList()
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        v is EditText && v.text.isEmpty() -> listOfNotNull(v.hint?.let { "[$it]" })
        v is TextView && v.text.isNotEmpty() -> listOf(v.text.toString())
        else -> emptyList()
    }
}
