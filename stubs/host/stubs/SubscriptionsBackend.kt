// Stand-in for the subscriptions backend https://subscriptions.example/v1, which can't be had here:
// HTTPS on this machine's port 443. The JVM reaches it through settings only: jdk.net.hosts.file maps
// the host to 127.0.0.1, and the trust store (javax.net.ssl.trustStore) holds the key it serves.
// It always requires the subscription and refuses every purchase.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject

/**
 * Serves TLS on loopback port 443, built lazily by the first start() from the trust store file and
 * its password. Policy echoes project, platform and version from the GET query; heartbeat gives
 * 204 only to a POST whose JSON has non-empty platform, installationId and environment, else 400.
 */
object SubscriptionsBackend {
    private val server by lazy {
        val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply {
            File(System.getProperty("javax.net.ssl.trustStore")).inputStream().use { load(it, password) }
        }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keys, password) }
        val tls = SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) }
        HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            createContext("/v1/subscription-policy", ::policy)
            createContext("/v1/store/google/entitlement") { answer(it, 403) }
            createContext("/v1/usage/heartbeat", ::heartbeat)
            start()
        }
    }

    /** Starts the server once for this JVM. */
    fun start() {
        server
    }

    private fun policy(exchange: HttpExchange) {
        if (exchange.requestMethod != "GET") return answer(exchange, 405)
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        answer(exchange, 200, JSONObject()
            .put("schemaVersion", 1)
            .put("project", query["project"])
            .put("platform", query["platform"])
            .put("version", query["version"])
            .put("subscriptionsEnabled", true)
            .toString())
    }

    private fun heartbeat(exchange: HttpExchange) {
        val body = runCatching { JSONObject(exchange.requestBody.reader().readText()) }.getOrNull()
        val wellFormed = exchange.requestMethod == "POST" && body != null &&
            listOf("platform", "installationId", "environment").all { body.optString(it).isNotEmpty() }
        answer(exchange, if (wellFormed) 204 else 400)
    }

    private fun answer(exchange: HttpExchange, status: Int, json: String? = null) {
        val bytes = json?.toByteArray()
        if (bytes != null) exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes?.size?.toLong() ?: -1)
        exchange.responseBody.use { out -> bytes?.let(out::write) }
    }
}
