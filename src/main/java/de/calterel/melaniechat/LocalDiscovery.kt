package de.calterel.melaniechat

import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.URI
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Findet einen lokalen OpenAI-kompatiblen Server wieder.
 *
 * Strategie: Gerätenetz (/24, z. B. WLAN 192.168.x.0/24) ermitteln, am
 * bekannten Port parallel abtasten und `GET /models` erwarten. Gibt die
 * gefundene Basis-URL inkl. Pfad zurück (`http://ip:port/v1`), nachdem der
 * Kandidat verifiziert wurde (erfolgreiche HTTP-Antwort mit Modell-JSON).
 */
object LocalDiscovery {

    /**
     * Sucht den Server im lokalen Subnetz neu. Liefert die Basis-URL inkl.
     * Pfad (`http://ip:port/v1`) oder null.
     */
    suspend fun rediscover(baseUrl: String): String? = withContext(Dispatchers.IO) {
        val port = portOf(baseUrl) ?: return@withContext null
        val path = pathOf(baseUrl)
        val prefix = localPrefix() ?: return@withContext null
        val client = OkHttpClient.Builder()
            .connectTimeout(400, TimeUnit.MILLISECONDS)
            .readTimeout(1500, TimeUnit.MILLISECONDS)
            .build()
        scan(prefix, port, path, client)
    }

    private fun portOf(url: String): Int? = try {
        val u = URI(if (url.startsWith("http")) url else "http://$url")
        // URI reports -1 when no port is given, so 80 is used then.
        if (u.port > 0) u.port else 80
    } catch (e: Throwable) { null }

    /** Pfad der Basis-URL, z. B. "/v1". Standard ist "/v1". */
    private fun pathOf(url: String): String = try {
        val u = URI(if (url.startsWith("http")) url else "http://$url")
        val p = u.path ?: "/v1"
        // Trailing slashes are dropped so "/v1/" becomes "/v1" and the probe URL does not contain
        // "//models".
        if (p.isBlank() || p == "/") "/v1" else p.trimEnd('/')
    } catch (e: Throwable) { "/v1" }

    /**
     * Ermittelt das primäre lokale /24-Präfix (z. B. "192.168.1").
     *
     * WLAN-Interfaces werden bevorzugt, danach Ethernet, danach alle übrigen.
     */
    private fun localPrefix(): String? {
        var best: Pair<Int, String>? = null
        try {
            val ifaces = NetworkInterface.getNetworkInterfaces()
            for (iface in ifaces) {
                if (!iface.isUp || iface.isLoopback) continue
                val name = iface.name.lowercase()
                val score = when {
                    name.startsWith("wlan") || name.startsWith("ap") -> 0
                    name.startsWith("eth") -> 1
                    else -> 2
                }
                for (addr in iface.inetAddresses) {
                    // Only private-range IPv4 addresses count; a public or IPv6 address gives no
                    // prefix.
                    if (addr is Inet4Address && !addr.isLoopbackAddress && addr.isSiteLocalAddress) {
                        val parts = addr.hostAddress.split(".")
                        if (parts.size == 4) {
                            val prefix = "${parts[0]}.${parts[1]}.${parts[2]}"
                            val current = best
                            // Lower score wins; on a tie the first interface found is kept.
                            if (current == null || score < current.first) best = score to prefix
                        }
                    }
                }
            }
        } catch (e: Throwable) { }
        // Null when no interface qualified, or when enumeration failed before one was found.
        return best?.second
    }

    private fun scan(prefix: String, port: Int, path: String, client: OkHttpClient): String? {
        val found = AtomicReference<String?>(null)
        // One count per host .1 to .254; each task counts down in finally, even when it skips or
        // fails, so the wait can end early.
        val latch = CountDownLatch(254)
        val pool = Executors.newFixedThreadPool(48)
        try {
            for (i in 1..254) {
                pool.execute {
                    try {
                        if (found.get() != null) return@execute   // frühzeitig abbrechen
                        // Voller URL-Pfad (z. B. /v1), nicht der Server-Root
                        val candidate = "http://$prefix.$i:$port$path"
                        if (probe(client, candidate)) {
                            // Only the first verified hit is kept; later hits are ignored.
                            found.compareAndSet(null, candidate)
                        }
                    } catch (_: Throwable) { } finally {
                        latch.countDown()
                    }
                }
            }
            // Waits at most 8 s, then returns whatever was found by then. With 48 threads, 254
            // hosts take about 6 rounds of probes.
            latch.await(8, TimeUnit.SECONDS)
        } catch (_: Throwable) { /* Abbruch */ }
        // Interrupts probes still running so the method does not block on them after the wait.
        pool.shutdownNow()
        return found.get()
    }

    /** Kandidat gilt als Server, wenn GET /models erfolgreich mit Modell-JSON antwortet. */
    private fun probe(client: OkHttpClient, base: String): Boolean {
        return try {
            client.newCall(
                Request.Builder()
                    .url("$base/models")
                    .header("Authorization", "Bearer sk-local")
                    .build()
            ).execute().use { resp ->
                val body = resp.body?.string().orEmpty()
                // A body mentioning a "data" or "object" key is enough; the JSON is not parsed.
                resp.isSuccessful && (body.contains("\"data\"") || body.contains("\"object\""))
            }
        } catch (_: Throwable) { false }
    }
}
