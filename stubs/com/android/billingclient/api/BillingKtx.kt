// Stand-in for billing-ktx (com.android.billingclient.api.acknowledgePurchase): the suspend form of the real Play Billing client's acknowledgePurchase.
package com.android.billingclient.api

import kotlinx.coroutines.CompletableDeferred

suspend fun BillingClient.acknowledgePurchase(params: AcknowledgePurchaseParams): BillingResult {
    val deferred = CompletableDeferred<BillingResult>()
    acknowledgePurchase(params) { deferred.complete(it) }
    return deferred.await()
}
