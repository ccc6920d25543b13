/*
 * Blocking HTTPS client for a subscription service. readPolicy fetches a policy JSON and validates
 * it with matchingSubscriptionRequirement. reportPurchase and heartbeat send JSON through post.
 * All three build their connection with open, so each call can wait up to the 5-second connect and
 * read timeouts.
 */
package com.galdanex.android

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

internal object SubscriptionBackend {
    private const val BASE_URL = "https://subscriptions.example/v1"
    private const val NETWORK_TIMEOUT_MS = 5_000
    private const val MAX_POLICY_BYTES = 4_096

    /**
     * Returns null on a non-200 status, a body over 4096 bytes, or any mismatched field. Otherwise
     * it returns the policy's subscriptionsEnabled. IO and JSON errors are not caught and reach
     * the caller.
     */
    fun readPolicy(version: String): Boolean? {
        // Encoding keeps characters such as & or spaces in the version from breaking the query.
        // The unencoded version is what the response must echo back.
        val encodedVersion = URLEncoder.encode(version, "UTF-8")
        val connection = open("/subscription-policy?project=adfilter&platform=android&version=$encodedVersion")
        return try {
            if (connection.responseCode != HttpURLConnection.HTTP_OK) return null
            connection.inputStream.use { input ->
                val bytes = ByteArrayOutputStream()
                val buffer = ByteArray(1024)
                while (true) {
                    val count = input.read(buffer)
                    if (count < 0) break
                    // The size is checked before writing, so the buffer never exceeds the cap. For
                    // example, 4000 stored bytes plus a 200-byte read gives 4200, which is over
                    // 4096, so the method returns null.
                    if (bytes.size() + count > MAX_POLICY_BYTES) return null
                    bytes.write(buffer, 0, count)
                }
                // The whole body is decoded at once, so a multi-byte character split across two
                // reads still decodes correctly.
                val policy = JSONObject(bytes.toString("UTF-8"))
                matchingSubscriptionRequirement(
                    policy.opt("schemaVersion"), policy.opt("project"), policy.opt("platform"),
                    policy.opt("version"), policy.opt("subscriptionsEnabled"), version
                )
            }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Counts as success only on HTTP 200.
     */
    fun reportPurchase(packageName: String, productId: String, token: String): Boolean =
        post("/store/google/entitlement", JSONObject()
            .put("packageName", packageName)
            .put("productId", productId)
            .put("purchaseToken", token),
            HttpURLConnection.HTTP_OK)

    /**
     * Counts as success only on HTTP 204, since the endpoint is expected to return no body.
     */
    fun heartbeat(installationId: String, environment: String): Boolean =
        post("/usage/heartbeat", JSONObject()
            .put("platform", "android")
            .put("installationId", installationId)
            .put("environment", environment),
            HttpURLConnection.HTTP_NO_CONTENT)

    /**
     * With redirects off, a 3xx response comes back as a non-success status instead of being
     * followed.
     */
    private fun open(path: String): HttpsURLConnection =
        (URL("$BASE_URL$path").openConnection() as HttpsURLConnection).apply {
            connectTimeout = NETWORK_TIMEOUT_MS
            readTimeout = NETWORK_TIMEOUT_MS
            instanceFollowRedirects = false
            useCaches = false
            setRequestProperty("Accept", "application/json")
        }

    /**
     * project=adfilter is appended to every POST path. Only an exact match with success returns
     * true, and exceptions propagate after disconnect.
     */
    private fun post(path: String, payload: JSONObject, success: Int): Boolean {
        val bytes = payload.toString().toByteArray()
        val connection = open("$path?project=adfilter")
        return try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            // The fixed length is the encoded byte count, not the character count, and it is set
            // before outputStream is opened.
            connection.setFixedLengthStreamingMode(bytes.size)
            connection.outputStream.use { it.write(bytes) }
            connection.responseCode == success
        } finally {
            connection.disconnect()
        }
    }
}
