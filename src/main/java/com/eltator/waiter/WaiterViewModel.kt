/*
 * Holds the waiter app's screen state in one StateFlow and drives every server action through it:
 * pairing with a local PC or using the cloud, picking a shop and staff member, signing in, loading
 * floors, tables, menu and orders, and changing orders. Public actions run through go, which
 * launches a coroutine, sets the loading flag, turns exceptions into a user-facing error and signs
 * out on an HTTP 401. Sign-in saves a session keyed by the server identity, which the constructor
 * restores and then checks against the server's staff list. ServerConnection holds the active
 * profile and api holds the access token.
 */
package com.eltator.waiter

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.IOException
import java.util.concurrent.CancellationException
import javax.net.ssl.SSLException
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class WaiterViewModel(application: Application) : AndroidViewModel(application) {
    internal val api = Api()
    /**
     * Jobs launched by go, kept so that logout can cancel work still running.
     */
    private val jobs = mutableListOf<Job>()
    private val _ui = MutableStateFlow(UiState())
    private val submissions = SubmissionTracker()
    private val savedSessions = androidSessionStore(application)
    val ui: StateFlow<UiState> = _ui.asStateFlow()
    init {
        // Restoring a bad saved profile throws, and the catch keeps the view model usable with a
        // message to re-pair or pick Cloud instead of failing at creation.
        try {
            ServerConnection.restore(application)
            updateConnectionLabel()
            restoreSession()
        } catch (_: Exception) {
            _ui.value = _ui.value.copy(error = "Saved server settings are invalid. Scan the PC QR again or select Cloud.", connectionLabel = "Local server needs pairing")
        }
    }
    private fun restoreSession() {
        // Only a session saved for the same server identity is restored; if there is none, the app
        // stays signed out.
        val saved = savedSessions.restore(sessionServerIdentity(ServerConnection.profile)) ?: return
        api.setAccessToken(saved.token)
        // The saved staff member is shown as signed in at once, before the server confirms the
        // account below.
        _ui.value = _ui.value.copy(shop = saved.shop, staffMembers = listOf(saved.staff), waiter = saved.staff)
        go {
            // The staff list is fetched again because the account may have been disabled or lost
            // app access since it was saved; if it is missing, the session is dropped.
            val staff = api.staff(saved.shop).filter { it.isActive && it.canUseApp }
            val current = staff.firstOrNull { it.id == saved.staff.id }
            if (current == null) {
                logout()
                _ui.value = _ui.value.copy(error = "This staff account is no longer available. Please sign in again.")
            } else {
                _ui.value = _ui.value.copy(staffMembers = staff, waiter = current)
                loadRestaurantData(saved.shop)
            }
        }
    }
    private fun updateConnectionLabel() {
        val profile = ServerConnection.profile
        _ui.value = _ui.value.copy(localShopId = profile?.shopId.orEmpty(), connectionLabel = profile?.let { "Local PC: ${it.endpoint}" } ?: "Cloud server")
    }
    fun pairServer(qr: String) = go {
        // A failed check throws IllegalStateException, whose message go shows as the error text.
        check(_ui.value.waiter == null) { "Sign out before changing servers." }
        val profile = ServerProfile.parse(qr)
        ServerConnection.pair(profile)
        // The previous server's session and token are dropped before the new profile is stored.
        savedSessions.clear(); api.logout()
        ServerConnection.save(getApplication(), profile.copy(token = "", expiresAt = 0))
        // Replaces the whole state, which drops the old shop, staff and data; go's finally clears
        // loading afterwards.
        _ui.value = UiState(loading = true)
        updateConnectionLabel()
        connectStaff(profile.shopId)
    }
    fun useCloud() {
        changeShop()
        ServerConnection.save(getApplication(), null)
        updateConnectionLabel()
    }
    fun reportConnectionError(message: String) { _ui.value = _ui.value.copy(error = message) }
    /**
     * Asks the paired PC for a pairing QR with a fresh one-time token (POST local/pairing-qr), for
     * another station to scan; on the cloud server there is none, and the error says so.
     */
    fun loadServerQr() = go {
        // Cleared first so that a stale QR is not shown while the request runs or after it fails.
        _ui.value = _ui.value.copy(serverQrPayload = "")
        checkNotNull(ServerConnection.profile) { "This station is not paired with a restaurant PC. Scan the PC's QR first." }
        _ui.value = _ui.value.copy(serverQrPayload = api.call("local/pairing-qr", _ui.value.localShopId, "POST"))
    }
    /**
     * A paired PC's shop ID takes precedence over the shop passed in.
     */
    fun connect(shop: String) = go { connectStaff(ServerConnection.profile?.shopId ?: shop) }
    private suspend fun connectStaff(shop: String) {
        val normalizedShop = shop.trim()
        // Only active staff allowed to use the app are listed; for example, three accounts with
        // one inactive leave two.
        val staff = api.staff(normalizedShop).filter { it.isActive && it.canUseApp }
        updateConnectionLabel()
        check(staff.isNotEmpty()) { "Shop found, but no active staff accounts exist. Create a staff member first." }
        _ui.value = _ui.value.copy(shop = normalizedShop, staffMembers = staff)
    }
    fun login(staffId: Int, pin: String) = go {
        val state = _ui.value
        // Rejects a staff ID that is not in the list loaded by connectStaff.
        check(state.staffMembers.any { it.id == staffId }) { "Please choose a staff account." }
        val staff = api.login(state.shop, staffId, pin)
        check(staff.canUseApp) { "This role does not have access to this app." }
        // A failure to save the session is kept rather than thrown, so sign-in still succeeds and
        // the warning is set after the data loads.
        val saveError = runCatching {
            savedSessions.save(SavedSession(sessionServerIdentity(ServerConnection.profile), state.shop, staff, checkNotNull(api.getAccessToken())))
        }.exceptionOrNull()
        // Built from the snapshot taken at the start, so any state changes made during the login
        // request are replaced.
        _ui.value = state.copy(waiter = staff)
        loadRestaurantData(state.shop)
        saveError?.let {
            _ui.value = _ui.value.copy(error = "Signed in, but this device could not remember the session. You may need to sign in again if Android closes the app.")
        }
    }
    fun refresh() = go {
        val shop = _ui.value.shop
        if (shop.isNotBlank() && _ui.value.waiter != null) loadRestaurantData(shop)
    }
    fun autoRefresh() {
        // Skipped while another load is running, so polling does not overlap it.
        if (_ui.value.loading) return
        // Runs quietly, with no spinner and no error text, although a 401 still signs out through
        // go.
        go(showLoading = false, reportErrors = false) {
            val shop = _ui.value.shop
            if (shop.isNotBlank() && _ui.value.waiter != null) loadRestaurantData(shop)
        }
    }
    /**
     * The six requests run in parallel inside coroutineScope; if any of the five required ones
     * fails, the others are cancelled and the exception reaches the caller.
     */
    private suspend fun loadRestaurantData(shop: String) = coroutineScope {
        val floors = async { api.floors(shop) }
        val categories = async { api.categories(shop) }
        val tables = async { api.tables(shop) }
        val menu = async { api.menu(shop) }
        val orders = async { api.orders(shop) }
        // Settings are optional: a failed request or unparsable body keeps the current language and tax rate.
        val settings = async { runCatching { JsonParser.parseString(api.call("api/settings", shop)).asJsonObject }.getOrNull() }
        // The state is read only once every request is done, so an error shown or dismissed
        // meanwhile is kept.
        awaitAll(floors, categories, tables, menu, orders, settings)
        // Unavailable menu items are dropped. The language falls back to the current one when
        // missing or blank, and taxRate falls back when missing or not a number: "abc" keeps the
        // old rate.
        _ui.value = _ui.value.copy(floors = floors.await(), categories = categories.await(), tables = tables.await(), menu = menu.await().filter { it.isAvailable }, orders = orders.await(),
            language = settings.await()?.text("language").orEmpty().ifBlank { _ui.value.language },
            taxRate = settings.await()?.text("taxRate")?.toDoubleOrNull() ?: _ui.value.taxRate)
    }
    /**
     * Only these two codes are accepted; any other value is ignored.
     */
    fun applyLanguage(language: String) { if (language in setOf("en-US", "my-MM")) _ui.value = _ui.value.copy(language = language) }
    fun order(tableId: Int?, isTakeaway: Boolean, lines: List<CartLine>, notes: String, checkout: Map<String, Double>? = null, done: (Order) -> Unit) = go {
        val state = _ui.value; val waiter = checkNotNull(state.waiter) { "Please sign in again." }
        // The fingerprint is the JSON of every order input, so two submissions with the same shop,
        // waiter, table, lines, notes and checkout give equal fingerprints.
        val fingerprint = Gson().toJson(listOf(state.shop, waiter.id, tableId, isTakeaway, lines, notes, checkout))
        // The request ID is sent with the order. confirm runs only after create returns, so a
        // failed create never reaches it.
        val requestId = submissions.requestId(fingerprint)
        val created = api.create(state.shop, tableId, isTakeaway, waiter.id, lines, notes, checkout, requestId)
        submissions.confirm(fingerprint)
        // The caller gets the created order before the reload, which can still fail and show an
        // error.
        done(created); loadRestaurantData(state.shop)
    }
    fun move(orderId: Int, tableId: Int) = go { api.move(_ui.value.shop, orderId, tableId); loadRestaurantData(_ui.value.shop) }
    fun releasePaidTable(tableId: Int, done: () -> Unit) = go { api.call("api/tables/$tableId/release-paid", _ui.value.shop, method = "POST"); loadRestaurantData(_ui.value.shop); done() }
    fun requestCheckout(orderId: Int) = go { api.requestCheckout(_ui.value.shop, orderId); loadRestaurantData(_ui.value.shop) }
    fun withdrawOrder(orderId: Int, done: () -> Unit) = go { api.call("api/orders/$orderId/status", _ui.value.shop, "PUT", mapOf("status" to "Cancelled")); loadRestaurantData(_ui.value.shop); done() }
    /**
     * Not wrapped in go, so failures are thrown to the caller and the loading flag is left
     * unchanged.
     */
    suspend fun cleanupOrder(order: JsonObject) { api.call("api/orders/${order.text("id")}/status", _ui.value.shop, "PUT", mapOf("status" to "Completed")) }
    /**
     * Builds the kitchen ticket of a confirmed order from the server's copy of it. Settings are
     * optional, as in loadRestaurantData; a failed order request throws to the caller.
     */
    suspend fun loadConfirmedOrderPrintDocument(orderId: Int): RestaurantPrintDocument {
        val shop = _ui.value.shop
        val order = JsonParser.parseString(api.call("api/orders/$orderId", shop)).asJsonObject
        val settings = runCatching { JsonParser.parseString(api.call("api/settings", shop)).asJsonObject }.getOrNull()
        return receiptDocument(order, settings, kitchen = true)
    }
    /**
     * Cancels every tracked job first so that loads still running stop. Shop and staffMembers are
     * kept so the staff picker stays filled.
     */
    fun logout() { jobs.forEach { it.cancel() }; jobs.clear(); api.logout(); savedSessions.clear(); submissions.clear(); _ui.value = _ui.value.copy(waiter = null, categories = emptyList(), floors = emptyList(), tables = emptyList(), menu = emptyList(), orders = emptyList(), error = "") }
    /**
     * Unlike logout, resets the whole state, including shop and staff list.
     */
    fun changeShop() { logout(); _ui.value = UiState(); updateConnectionLabel() }
    fun clearError() { _ui.value = _ui.value.copy(error = "") }
    private fun go(showLoading: Boolean = true, reportErrors: Boolean = true, block: suspend () -> Unit): Job {
        val job = viewModelScope.launch {
            // Each launch sets loading as requested and clears the old error, unless errors are
            // suppressed.
            _ui.value = _ui.value.copy(loading = showLoading, error = if (reportErrors) "" else _ui.value.error)
            try {
                block()
            } catch (error: CancellationException) {
                // Cancellation is rethrown so the coroutine ends as cancelled instead of showing
                // an error.
                throw error
            } catch (error: Exception) {
                // A rejected token signs out, which also cancels this job along with the other
                // tracked ones.
                if (error is ApiException && error.status == 401) logout()
                // The certificate hint appears only for SSL failures while a PC is paired. Other
                // I/O errors get a PC or internet message depending on pairing, and anything else
                // shows its own message.
                val friendlyMessage = when { error is SSLException && ServerConnection.profile != null -> "Secure connection to the PC failed. Check the tablet date/time. If the server certificate changed, scan a fresh QR from the PC."
                    error is IOException -> if (ServerConnection.profile != null) "Cannot reach the local PC. Check shop Wi-Fi, PC power and server status. Reconnect or scan a fresh QR if its address changed." else "Cannot reach the restaurant server. Check your internet connection and try again."
                    else -> error.message ?: "Request failed." }
                if (reportErrors) _ui.value = _ui.value.copy(error = friendlyMessage)
            } finally {
                // Runs on success, failure and cancellation, so this job never leaves loading set.
                _ui.value = _ui.value.copy(loading = false)
            }
        }
        // Completed jobs are pruned before each add so that the list does not grow with every
        // action.
        jobs.removeAll { it.isCompleted }
        jobs.add(job)
        return job
    }
}
