package com.garrinor.reflectandroidclient

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import receiver.ReceiverStandIn
import java.io.File

/**
 * The app's start, with Robolectric as its host in place of Android: while the receiver stand-in
 * advertises one receiver, ReflectActivity is launched and its service created, the main looper runs
 * for a few seconds, then what the screen shows is printed and saved as target/start.png. The README's
 * start command runs it; the test suite does not.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ReflectStart {

    @Test
    fun start() {
        val receiver = ReceiverStandIn("Meeting room", "1234")
        val controller = Robolectric.buildActivity(ReflectActivity::class.java).setup()
        Robolectric.buildService(ReflectService::class.java).create()
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(25)
        }

        val screen = controller.get().window.decorView
        println("Screen: " + texts(screen).joinToString(" | "))
        ShadowDialog.getShownDialogs().filter { it.isShowing }.forEach {
            println("Dialog: " + texts(it.window!!.decorView).joinToString(" | "))
        }
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved target/start.png")

        controller.pause().stop().destroy()
        receiver.stop()
    }

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
