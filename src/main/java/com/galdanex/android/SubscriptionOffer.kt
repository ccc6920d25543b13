/*
 * Bundles a billing ProductDetails with one offer's token and its price, period and optional
 * trial-price strings.
 */
package com.galdanex.android

import com.android.billingclient.api.ProductDetails

data class SubscriptionOffer(
    val product: ProductDetails,
    val offerToken: String,
    val recurringPrice: String,
    val billingPeriod: String,
    val trialPrice: String?
)
