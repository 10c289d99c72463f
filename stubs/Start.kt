/*
 * The start on this machine: Robolectric (the app's host here) runs MainActivity against the
 * stand-in server (RestaurantServer) and keystore (AndroidKeyStore), prints the texts of the first screen and writes its
 * screenshot to target/screenshots/start.png. README names the command.
 */
package stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import com.eltator.waiter.MainActivity
import java.io.File
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        compose.waitForIdle()
        texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach(::println)
        println("Screenshot: ${screenshot(compose.activity, "start").absolutePath}")
    }

    companion object {
        private var server: RestaurantServer? = null

        /**
         * Runs before the activity starts: installs the keystore stand-in and points the app's cloud
         * address at the stand-in server. Test classes in one Robolectric sandbox share the server,
         * put back to its seed data for each class; a new sandbox gets a server of its own.
         */
        @BeforeClass @JvmStatic
        fun startServer() {
            AndroidKeyStore.install()
            server = (server?.apply { reset() } ?: RestaurantServer()).also { System.setProperty("waiter.cloudUrl", it.url) }
        }

        fun texts(node: SemanticsNode): List<String> = listOfNotNull(
            node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" "),
            node.config.getOrNull(SemanticsProperties.EditableText)?.text,
        ) + node.children.flatMap(::texts)

        /** Draws the window into target/screenshots/<name>.png. */
        fun screenshot(activity: android.app.Activity, name: String): File {
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            activity.runOnUiThread { view.draw(Canvas(bitmap)) }
            return File("target/screenshots/$name.png").apply {
                parentFile!!.mkdirs()
                outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
        }
    }
}
