/*
 * Drives MainActivity under Robolectric against a PC started once for the whole class, together
 * with the server from Start. Tests either pair by feeding a scanned QR to the pending scan
 * request or seed the "local_server" preference and restart the activity so the app reads it at
 * start. Results are checked on screen and in the saved profile, and ServerConnection is also
 * called directly to check how QR parsing and pairing refuse bad input. The PC keeps state between
 * calls: a pairing token works once.
 */
package com.eltator.waiter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.google.gson.Gson
import java.net.InetAddress
import java.util.UUID
import javax.net.ssl.SSLException
import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowNsdManager
import stubs.Pc
import stubs.Start

/** The shop's PC: the stand-in runs inside a network namespace on a private address (stubs.Pc). */
@RunWith(RobolectricTestRunner::class)
class LocalPcTest {
    /**
     * Not annotated itself; it reaches JUnit only through appRules on the next field.
     */
    val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules = appRules(compose)

    /**
     * A getter rather than a stored value, so after compose.restart() it resolves against the new
     * activity.
     */
    private val vm get() = ViewModelProvider(compose.activity)[WaiterViewModel::class.java]
    private val preferences get() = compose.activity.getSharedPreferences("versa_waiter", Context.MODE_PRIVATE)
    /**
     * Decodes the stored JSON on each read; with no saved profile getString returns null and Gson
     * then gives null.
     */
    private val saved get() = Gson().fromJson(preferences.getString("local_server", null), ServerProfile::class.java)

    @Test
    fun pairsByThePcsQrAndWorksThroughIt() {
        // Each QR carries a new one-time token, so a test needs its own rather than reusing pc.qr.
        val qr = freshQr()
        compose.onNodeWithText("Scan local server QR").performClick()
        // Answers the scanner request the button just started, returning the QR text under
        // "SCAN_RESULT" as a scanner app would.
        shadowOf(compose.activity).receiveResult(shadowOf(compose.activity).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().putExtra("SCAN_RESULT", qr))
        compose.waitForText("Connect to this server?")
        compose.onNodeWithText("demo_shop\nServer: ${profile(qr).endpoint}", substring = true).assertExists()
        compose.onNodeWithText("Yes").performClick()
        compose.waitForText("Choose your account")
        // Only the token and its expiry are cleared in what is saved; every other field of the QR
        // is kept as scanned.
        assertEquals(profile(qr).copy(token = "", expiresAt = 0), saved)
        // The staff sign in on the PC: its token is one the PC issued.
        compose.onNodeWithText("Aye Admin").performClick()
        // onLast because the same name can show up in more than one node.
        compose.onAllNodesWithText("Win Waiter").onLast().performClick()
        compose.onNodeWithText("PIN").performTextInput("4444")
        compose.onNodeWithText("Login").performClick()
        compose.waitForText("Table 1")
    }

    @Test
    fun refusesABadQrAnotherCertificateAndAnotherServer() {
        // Parsed once; refusal serializes a changed copy back to JSON and returns the message
        // ServerProfile.parse throws.
        val qr = profile(freshQr())
        fun refusal(candidate: ServerProfile) = assertThrows(IllegalArgumentException::class.java) { ServerProfile.parse(Gson().toJson(candidate)) }.message
        assertEquals("This server QR version is not supported. Update the app.", refusal(qr.copy(v = 2)))
        assertEquals("Invalid server QR.", refusal(qr.copy(serverId = "pc-1")))
        assertEquals("Invalid server QR.", refusal(qr.copy(shopId = "demo-shop")))
        // A public address, plain http, an extra path and a hostname are all refused with the same
        // message.
        for (endpoint in listOf("https://203.0.113.5:8443", "http://${pc.address}:8443", "https://${pc.address}:8443/api", "https://pc.local:8443"))
            assertEquals("The server must use a private LAN HTTPS address.", refusal(qr.copy(endpoint = endpoint)))
        // The fingerprint must match case exactly: the same hex in upper case is refused.
        assertEquals("Invalid server certificate fingerprint.", refusal(qr.copy(fingerprint = qr.fingerprint.uppercase())))
        val expired = "This QR has expired. Generate a new QR on the PC. Check the tablet's clock too."
        // expiresAt is in seconds since the epoch, so this is one second in the past.
        assertEquals(expired, refusal(qr.copy(expiresAt = System.currentTimeMillis() / 1000 - 1)))
        // Through the scan, a bad QR shows its message.
        compose.onNodeWithText("Scan local server QR").performClick()
        shadowOf(compose.activity).receiveResult(shadowOf(compose.activity).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().putExtra("SCAN_RESULT", Gson().toJson(qr.copy(expiresAt = 1))))
        compose.waitForText(expired)
        // A certificate that does not match the pin is refused before the token is sent.
        assertThrows(SSLException::class.java) { runBlocking { ServerConnection.pair(qr.copy(fingerprint = "0".repeat(64))) } }
        // A PC that answers with another identity is refused; the token is spent, so the QR pairs no more.
        assertEquals("This is a different restaurant server.",
            assertThrows(IllegalStateException::class.java) { runBlocking { ServerConnection.pair(qr.copy(serverId = UUID.randomUUID().toString())) } }.message)
        // Must run after the wrong-server call above, whose pairing already used up this QR's
        // token.
        assertEquals("Pairing failed. Generate a new QR on the PC and scan again.",
            assertThrows(IllegalStateException::class.java) { runBlocking { ServerConnection.pair(qr) } }.message)
    }

    @Test
    fun anInvalidSavedPcLeavesTheAppUsable() {
        // A saved profile whose endpoint is not private, written synchronously before the restart
        // reads it.
        preferences.edit().putString("local_server", Gson().toJson(profile(pc.qr).copy(endpoint = "https://203.0.113.5:8443"))).commit()
        compose.restart()
        compose.waitForText("Saved server settings are invalid. Scan the PC QR again or select Cloud.")
        compose.onNodeWithText("Local server needs pairing").assertExists()
        compose.onNodeWithText("Use cloud server instead").performClick()
        compose.waitForText("Cloud server")
        compose.onNodeWithText("Shop code").performTextInput("demo_shop")
        compose.onNodeWithText("Continue").performClick()
        compose.waitForText("Choose your account")
    }

    @Test
    fun startsOnTheSavedPcAndFindsItAgainWhenItsAddressChanged() {
        val old = profile(pc.qr).copy(token = "", expiresAt = 0)
        preferences.edit().putString("local_server", Gson().toJson(old)).commit()
        compose.restart()
        compose.waitForText("Local PC: ${old.endpoint}")
        // After move, pc.qr reports the PC's new endpoint, which the saved profile no longer
        // matches.
        pc.move()
        val moved = profile(pc.qr).endpoint
        compose.waitUntil { compose.onAllNodesWithText("Continue").fetchSemanticsNodes().isNotEmpty() }
        // More than one "Continue" can be on screen; only the enabled one is clicked.
        compose.onNode(hasText("Continue") and isEnabled()).performClick()
        // The LAN's part: the PC announces itself under its server id and resolves to its new port.
        val nsd = Shadow.extract<ShadowNsdManager>(compose.activity.getSystemService(NsdManager::class.java))
        val type = "_versa-pos._tcp."
        // Waits up to ten seconds for the app to start discovery of this service type.
        compose.waitUntil(10_000) { nsd.getDiscoveryListeners(type)?.isNotEmpty() == true }
        // The service name holds the saved serverId, which the app uses to recognize its own PC.
        val service = NsdServiceInfo().apply { serviceName = "versa-${old.serverId}"; serviceType = type }
        // single() also asserts the app registered exactly one discovery listener.
        nsd.getDiscoveryListeners(type)!!.single().onServiceFound(service)
        compose.waitUntil(10_000) { nsd.getResolveListeners(service)?.isNotEmpty() == true }
        nsd.getResolveListeners(service)!!.single().onServiceResolved(NsdServiceInfo().apply {
            serviceName = service.serviceName; serviceType = type
            @Suppress("DEPRECATION")
            host = InetAddress.getByName(pc.address)
            // The port comes from the moved endpoint, so the resolved address is the PC's new one.
            port = moved.toHttpUrl().port
        })
        compose.waitForText("Choose your account")
        // Rediscovery rewrites only the endpoint of the saved profile.
        assertEquals(old.copy(endpoint = moved), saved)
    }

    @Test
    fun showsAPairingQrForOtherStationsOnlyWhenPaired() {
        compose.onNode(hasText("Show server QR") and isEnabled()).performClick()
        // Without a saved pairing the QR dialog shows this message instead of a code.
        compose.waitForText("This station is not paired with a restaurant PC. Scan the PC's QR first.")
        compose.onNodeWithText("Close").performClick()
        preferences.edit().putString("local_server", Gson().toJson(profile(pc.qr).copy(token = "", expiresAt = 0))).commit()
        compose.restart()
        compose.onNode(hasText("Show server QR") and isEnabled()).performClick()
        // Waits up to twenty seconds for the view model to fetch the payload from the PC.
        compose.waitUntil(20_000) { vm.ui.value.serverQrPayload.isNotBlank() }
        compose.onNodeWithContentDescription("Server connection QR").assertExists()
        // The QR carries a fresh token that another station pairs with.
        runBlocking { ServerConnection.pair(ServerProfile.parse(vm.ui.value.serverQrPayload)) }
    }

    private fun profile(qr: String) = Gson().fromJson(qr, ServerProfile::class.java)

    /** A new pairing QR from the PC, as its screen would show after "new QR". */
    private fun freshQr(): String = ServerConnection.pinnedClient(profile(pc.qr)).newCall(
        Request.Builder().url(profile(pc.qr).endpoint + "/local/pairing-qr").post(ByteArray(0).toRequestBody()).build()
    ).execute().use { it.body!!.string() }

    companion object {
        private lateinit var pc: Pc

        @BeforeClass @JvmStatic
        fun startServers() {
            // The server from Start is started before the PC is created.
            Start.startServer()
            pc = Pc()
        }

        @AfterClass @JvmStatic
        fun stopPc() = pc.close()
    }
}
