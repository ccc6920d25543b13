/*
 * Tracks one subscription product through the Play Billing client, from connection through
 * purchase lookup, offer selection and the purchase flow. refresh reuses a ready connection or
 * starts one, then queryEntitlement turns the purchase list into access and messageRes, and
 * queryOffer, if asked for, picks one offer for purchase. Billing callbacks are posted to the main
 * looper before they change any field, and publish tells listeners after each change. Generation
 * counters discard responses that a newer query has superseded. The restoring and
 * refreshOfferOnConnection flags hold merged requests until a connection attempt consumes them.
 */
package com.galdanex.android

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Base64

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams

import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

/**
 * The constructor is private, so instances come only from get, which passes the application
 * context.
 */
class PlaySubscription private constructor(context: Context) {
    private val main = Handler(Looper.getMainLooper())
    private val packageName = context.packageName
    /**
     * Lazy, so the reporting object is fetched only when a verified purchase is first reported.
     */
    private val reporting by lazy { SubscriptionReporting.get(context) }
    private val listeners = mutableSetOf<() -> Unit>()
    /**
     * Purchase tokens whose acknowledgment request is still waiting for its callback.
     */
    private val acknowledgments = mutableSetOf<String>()
    private val productId = ""
    private val basePlanId = ""
    /**
     * If decoding or parsing the key throws, publicKey is null, and isVerified then rejects every
     * purchase.
     */
    private val publicKey: PublicKey? = runCatching {
        KeyFactory.getInstance("RSA")
            .generatePublic(X509EncodedKeySpec(Base64.decode("", Base64.DEFAULT)))
    }.getOrNull()
    /** True when Play purchases are available in this build. */
    val supportsPurchases = false
    /**
     * Changed only by applyPurchases, so it stays UNKNOWN until a purchase query succeeds.
     */
    var access = SubscriptionAccess.UNKNOWN
        private set
    var offer: SubscriptionOffer? = null
        private set
    var loadingOffer = false
        private set
    var purchaseInProgress = false
        private set
    /**
     * A string resource id for the user-facing message, or null when there is none.
     */
    var messageRes: Int? = null
        private set

    private var connecting = false
    private var restoring = false
    /**
     * Set by refresh and read once by onConnected, so an offer request made during a pending
     * connection is not lost.
     */
    private var refreshOfferOnConnection = false
    private var offerGeneration = 0
    private var purchaseGeneration = 0

    /**
     * The purchase-update listener posts to main, so onPurchaseResult always runs on the main
     * looper.
     */
    private val client: BillingClient by lazy {
        BillingClient.newBuilder(context)
            .setListener { result, purchases ->
                main.post { onPurchaseResult(result, purchases.orEmpty()) }
            }
            .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
            .enableAutoServiceReconnection()
            .build()
    }

    fun addListener(listener: () -> Unit) {
        listeners.add(listener)
    }

    fun removeListener(listener: () -> Unit) {
        listeners.remove(listener)
    }

    /** Merges pending requests; only one connection attempt runs at a time. */
    fun refresh(includeOffer: Boolean = false, restore: Boolean = false) {
        if (!supportsPurchases) return
        // Both flags are ORed, not overwritten, so a plain refresh can't cancel a restore or an
        // offer load that was requested earlier.
        restoring = restoring || restore
        if (restore) messageRes = R.string.billing_restoring
        refreshOfferOnConnection = refreshOfferOnConnection || includeOffer
        if (includeOffer) loadingOffer = true
        publish()
        // When the client is ready, the queries start at once with the merged flags.
        if (client.isReady) return onConnected()
        // An attempt is already running, and its callback will consume the flags merged above.
        if (connecting) return

        connecting = true
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                main.post {
                    connecting = false
                    if (result.responseCode == BillingClient.BillingResponseCode.OK) onConnected() else connectionFailed()
                }
            }

            // This only clears connecting, and any merged flags stay set for the next refresh to
            // consume.
            override fun onBillingServiceDisconnected() {
                main.post { connecting = false }
            }
        })
    }

    fun purchase(activity: Activity) {
        if (!supportsPurchases) return
        val selectedOffer = offer ?: return
        // A purchase starts only from INACTIVE, so UNKNOWN, PENDING, SUSPENDED and ACTIVE all
        // return without launching.
        if (purchaseInProgress || access != SubscriptionAccess.INACTIVE) return
        // A missing connection starts a refresh and returns, so the purchase must be requested
        // again once the offer loads.
        if (!client.isReady) return refresh(includeOffer = true)

        purchaseInProgress = true
        messageRes = null
        publish()
        val params = BillingFlowParams.ProductDetailsParams.newBuilder()
            .setProductDetails(selectedOffer.product)
            .setOfferToken(selectedOffer.offerToken)
            .build()
        val flow = BillingFlowParams.newBuilder().setProductDetailsParamsList(listOf(params)).build()
        val result = client.launchBillingFlow(activity, flow)
        // A failed launch goes through the same handling as the listener, which clears
        // purchaseInProgress and sets the message.
        if (result.responseCode != BillingClient.BillingResponseCode.OK) onPurchaseResult(result, emptyList())
    }

    private fun onConnected() {
        // The flag is copied and cleared before the queries start, so a refresh made while they
        // run sets it again.
        val includeOffer = refreshOfferOnConnection
        refreshOfferOnConnection = false
        queryEntitlement()
        if (includeOffer) queryOffer()
    }

    private fun connectionFailed() {
        // The offer is cleared only when this attempt was asked to load it.
        if (refreshOfferOnConnection) {
            offer = null
            loadingOffer = false
        }
        if (restoring) messageRes = R.string.billing_unavailable
        restoring = false
        refreshOfferOnConnection = false
        publish()
    }

    private fun queryOffer() {
        /** A generation drops responses superseded by a newer query. */
        val generation = ++offerGeneration
        val product = QueryProductDetailsParams.Product.newBuilder()
            .setProductId(productId)
            .setProductType(BillingClient.ProductType.SUBS)
            .build()
        val params = QueryProductDetailsParams.newBuilder().setProductList(listOf(product)).build()
        client.queryProductDetailsAsync(params) { result, details ->
            /** Billing calls back on its own thread; state is updated on main. */
            main.post {
                if (generation != offerGeneration) return@post

                offer = if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                    null
                } else {
                    // If no returned product has the configured id, the offer becomes null.
                    details.productDetailsList.firstOrNull { it.productId == productId }?.let(::selectOffer)
                }
                loadingOffer = false
                publish()
            }
        }
    }

    private fun selectOffer(product: ProductDetails): SubscriptionOffer? {
        /** Offers with a free three-day trial are preferred over the plain base plan. */
        return product.subscriptionOfferDetails
            .orEmpty()
            .filter { it.basePlanId == basePlanId }
            .mapNotNull { details ->
                /** The last phase must be a paid, infinitely recurring one with a valid period. */
                val phases = details.pricingPhases.pricingPhaseList
                // For an empty phase list lastOrNull is null and the offer is dropped, so
                // phases.first() below never sees an empty list.
                val subscription = phases.lastOrNull()
                    ?.takeIf { it.recurrenceMode == ProductDetails.RecurrenceMode.INFINITE_RECURRING && it.priceAmountMicros > 0 }
                    ?.takeIf { BILLING_PERIOD.matches(it.billingPeriod) }
                    ?: return@mapNotNull null
                // For example, phases [P3D at 0, P1M paid] give a trial, while [P1W discounted,
                // P1M paid] give no trial and the offer is dropped below.
                val trial = phases.first().takeIf {
                    phases.size == 2 && it.billingPeriod == "P3D" && it.priceAmountMicros == 0L &&
                        (it.billingCycleCount == 1 || it.recurrenceMode == ProductDetails.RecurrenceMode.NON_RECURRING)
                }
                // A single-phase offer is kept only if it has no offerId, which is the base plan
                // itself.
                if (trial != null || phases.size == 1 && details.offerId == null) {
                    SubscriptionOffer(
                        product = product,
                        offerToken = details.offerToken,
                        recurringPrice = subscription.formattedPrice,
                        billingPeriod = subscription.billingPeriod,
                        trialPrice = trial?.formattedPrice,
                    )
                } else {
                    null
                }
            }
            .sortedByDescending { it.trialPrice != null }
            .firstOrNull()
    }

    private fun queryEntitlement() {
        /** A generation drops responses superseded by a newer query. */
        val generation = ++purchaseGeneration
        val params = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.SUBS)
            .includeSuspendedSubscriptions(true)
            .build()
        client.queryPurchasesAsync(params) { result, purchases ->
            /** Billing calls back on its own thread; state is updated on main. */
            main.post {
                // A stale response is dropped before it can change restoring or messageRes.
                if (generation != purchaseGeneration) return@post

                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    applyPurchases(purchases)
                    // After applyPurchases, messageRes is null only when no failure message
                    // survived, so "nothing to restore" never replaces one.
                    if (restoring && access == SubscriptionAccess.INACTIVE && messageRes == null) {
                        messageRes = R.string.billing_nothing_to_restore
                    }
                } else if (restoring) {
                    messageRes = R.string.billing_unavailable
                }
                restoring = false
                publish()
            }
        }
    }

    private fun onPurchaseResult(result: BillingResult, purchases: List<Purchase>) {
        purchaseInProgress = false
        when (result.responseCode) {
            BillingClient.BillingResponseCode.OK,
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                /** Bumping the generation makes earlier entitlement reads stale. */
                if (purchases.any { productId in it.products }) {
                    // This makes an entitlement query already in flight stale, so it can't
                    // overwrite the access derived from these purchases.
                    purchaseGeneration++
                    applyPurchases(purchases)
                }
                // The follow-up refresh re-reads the purchases and the offer from the billing
                // service.
                refresh(includeOffer = true)
            }
            // A cancel leaves the message and access as they were and only notifies listeners.
            BillingClient.BillingResponseCode.USER_CANCELED -> publish()
            else -> {
                messageRes = R.string.billing_purchase_failed
                refresh(includeOffer = true)
            }
        }
    }

    private fun applyPurchases(purchases: List<Purchase>) {
        val matching = purchases.filter {
            it.packageName == packageName && productId in it.products
        }
        // For example, two PURCHASED entries that both fail verification fill unsignedPurchased
        // but leave purchased empty.
        val unsignedPurchased = matching.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }
        val purchased = unsignedPurchased.filter(::isVerified)
        val active = purchased.filterNot { it.isSuspended }
        // In that case access keeps its earlier value, and nothing is acknowledged or reported.
        if (unsignedPurchased.isNotEmpty() && purchased.isEmpty()) {
            messageRes = R.string.billing_verification_failed
            return
        }
        access = when {
            active.isNotEmpty() -> SubscriptionAccess.ACTIVE
            purchased.isNotEmpty() -> SubscriptionAccess.SUSPENDED
            // Pending purchases are not checked with isVerified, only matched by package and
            // product.
            matching.any { it.purchaseState == Purchase.PurchaseState.PENDING } -> SubscriptionAccess.PENDING
            else -> SubscriptionAccess.INACTIVE
        }
        /** A purchase failure message survives an inactive result; other messages are replaced. */
        messageRes = when (access) {
            SubscriptionAccess.PENDING -> R.string.billing_pending
            SubscriptionAccess.SUSPENDED -> R.string.billing_suspended
            SubscriptionAccess.ACTIVE -> null
            else -> messageRes?.takeIf { it == R.string.billing_purchase_failed }
        }
        // Only active purchases are acknowledged, so a suspended purchase is left unacknowledged.
        active.filterNot { it.isAcknowledged }.forEach(::acknowledge)
        // Each verified purchase, suspended ones included, is reported on every apply, so repeated
        // calls report the same token again.
        purchased.forEach { reporting.reportVerifiedPurchase(productId, it.purchaseToken) }
    }

    private fun isVerified(purchase: Purchase): Boolean = runCatching {
        /** Without a key no purchase counts as verified. */
        val key = publicKey ?: return false
        // The signature is checked over the bytes of originalJson, and any exception from decoding
        // or verifying gives false.
        val verifier = Signature.getInstance("SHA1withRSA")
        verifier.initVerify(key)
        verifier.update(purchase.originalJson.toByteArray())
        verifier.verify(Base64.decode(purchase.signature, Base64.DEFAULT))
    }.getOrDefault(false)

    private fun acknowledge(purchase: Purchase) {
        /** Tokens in flight are tracked so duplicate callbacks don't acknowledge twice. */
        val token = purchase.purchaseToken
        // add returns false for a token already in flight, and blank tokens are skipped entirely.
        if (token.isBlank() || !acknowledgments.add(token)) return

        val params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(token).build()
        client.acknowledgePurchase(params) {
            // The token is removed whatever the result, so a later apply can retry if the purchase
            // is still unacknowledged.
            main.post { acknowledgments.remove(token) }
        }
    }

    private fun publish() {
        /** Iterate a snapshot so listeners may remove themselves. */
        listeners.toList().forEach { it() }
    }

    companion object {
        /**
         * Accepts a single unit with a value of 1 to 9999, such as P1M or P52W, and rejects P0M or
         * P1Y2M.
         */
        private val BILLING_PERIOD = Regex("P[1-9][0-9]{0,3}[DWMY]")

        private var instance: PlaySubscription? = null

        /**
         * The first call creates and caches the instance, and the contexts of later calls are
         * ignored.
         */
        fun get(context: Context): PlaySubscription = instance ?: PlaySubscription(context.applicationContext)
            .also { instance = it }
    }
}
