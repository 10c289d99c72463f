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
import java.util.UUID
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

/**
 * The shop's PC on this machine's own network: a network namespace with a veth pair on a 10.x.y.0/30
 * that the run picks, with the stand-in server (RestaurantServer's main) inside it over HTTPS.
 * Needs root and iproute2; nothing is sent to any other private address. [qr] is the pairing QR
 * that the PC shows; [move] starts the PC again on another port, as a PC that got a new address.
 */
class Pc : AutoCloseable {
    val serverId = UUID.randomUUID().toString()
    private val random = java.util.concurrent.ThreadLocalRandom.current()
    private val name = "wpc${random.nextInt(1_000_000)}"
    private val subnet = "10.${random.nextInt(16, 251)}.${random.nextInt(256)}"
    val address = "$subnet.2"
    private val keyStore = File("target/$name.p12").apply { delete() }
    private var process: Process? = null
    lateinit var qr: String
        private set

    init {
        Runtime.getRuntime().addShutdownHook(Thread(::close))
        ip("netns", "add", name)
        ip("link", "add", "${name}a", "type", "veth", "peer", "name", "${name}b", "netns", name)
        ip("addr", "add", "$subnet.1/30", "dev", "${name}a")
        ip("link", "set", "${name}a", "up")
        ip("-n", name, "addr", "add", "$address/30", "dev", "${name}b")
        ip("-n", name, "link", "set", "${name}b", "up")
        ip("-n", name, "link", "set", "lo", "up")
        move()
    }

    fun move() {
        process?.apply { destroy(); waitFor() }
        process = ProcessBuilder("ip", "netns", "exec", name, File(System.getProperty("java.home"), "bin/java").path,
            "-cp", System.getProperty("java.class.path"), "stubs.RestaurantServerKt", address, keyStore.path, serverId)
            .redirectError(ProcessBuilder.Redirect.INHERIT).start()
        qr = process!!.inputStream.bufferedReader().readLine() ?: error("The PC stand-in did not start.")
    }

    override fun close() {
        process?.destroy()
        ProcessBuilder("ip", "netns", "del", name).start().waitFor()
        keyStore.delete()
    }

    private fun ip(vararg args: String) = check(ProcessBuilder("ip", *args).inheritIO().start().waitFor() == 0) { "ip ${args.joinToString(" ")} failed" }
}
