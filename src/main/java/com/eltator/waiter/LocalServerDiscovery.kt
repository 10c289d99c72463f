/*
 * Finds the local server with the given id by DNS-SD browsing and returns its HTTPS base URL, or
 * null. Each matching service is resolved, and the first result with an accepted address and port
 * resumes the coroutine and stops discovery. A failure to start discovery also returns null, while
 * the five-second timeout or outside cancellation stops discovery through invokeOnCancellation.
 */
package com.eltator.waiter

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

internal object LocalServerDiscovery {
    /**
     * If nothing resolves within 5000 ms, the timeout cancels the block and find returns null.
     */
    suspend fun find(context: Context, serverId: String): String? = withTimeoutOrNull(5_000) {
        suspendCancellableCoroutine { continuation ->
            val manager = context.getSystemService(Context.NSD_SERVICE) as NsdManager
            // stop() is declared before the listener object exists, so the variable is assigned
            // later.
            lateinit var listener: NsdManager.DiscoveryListener
            fun stop() {
                runCatching { manager.stopServiceDiscovery(listener) }
            }

            // Several callbacks may call finish; only the first resumes the continuation, and
            // later calls do nothing.
            fun finish(url: String?) {
                if (continuation.isActive) {
                    continuation.resume(url)
                    stop()
                }
            }

            listener = object : NsdManager.DiscoveryListener {
                override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) = finish(null)
                override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) = Unit
                override fun onDiscoveryStarted(serviceType: String) = Unit
                override fun onDiscoveryStopped(serviceType: String) = Unit
                override fun onServiceLost(service: NsdServiceInfo) = Unit

                override fun onServiceFound(service: NsdServiceInfo) {
                    // For serverId "abc", only a service named "versa-abc" is resolved.
                    if (service.serviceName != "versa-$serverId") return
                    // An exception from resolveService is ignored, and discovery keeps waiting for
                    // another match.
                    runCatching {
                        manager.resolveService(service, object : NsdManager.ResolveListener {
                            override fun onResolveFailed(service: NsdServiceInfo, errorCode: Int) = Unit

                            @Suppress("DEPRECATION")
                            override fun onServiceResolved(resolved: NsdServiceInfo) {
                                val address = resolved.host?.hostAddress
                                if (address == null || !ServerProfile.privateAddress(address) ||
                                    resolved.port !in 1024..65_535
                                ) return
                                finish("https://$address:${resolved.port}")
                            }
                        })
                    }
                }
            }

            continuation.invokeOnCancellation { stop() }
            runCatching {
                @Suppress("DEPRECATION")
                manager.discoverServices("_versa-pos._tcp.", NsdManager.PROTOCOL_DNS_SD, listener)
            }.onFailure { finish(null) }
        }
    }
}
