/*
 * Wraps the Play BillingClient for one Activity. Building it connects at once and then queries
 * existing purchases. Every request goes through executeServiceRequest, which runs the request
 * straight away when connected, or first reconnects and runs it only if setup succeeds. New
 * purchases come in through onPurchasesUpdated, pass a signature check into the mPurchases cache
 * and go on to the owner's listener. queryPurchases consumes donation purchases and reports only
 * verified ones, and consumeAsync drops duplicate tokens and one-time products. Setup, purchase
 * launch and consumption each log an analytics event.
 */
package com.github.ixtavan.bifrostv.billing

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.github.ixtavan.bifrostv.R
import com.google.firebase.analytics.FirebaseAnalytics
import java.io.IOException

/**
 * 构造类
 *
 * @param mActivity Activity 和 Context
 * @param mBillingUpdatesListener 购买状态更新监听
 */
class BillingManager(
    private val mActivity: Activity,
    private val mBillingUpdatesListener: BillingUpdatesListener
) : PurchasesUpdatedListener {

    private val TAG = "BillingManager"
    /**
     * Every signature check in this class passes this key to Security.verifyPurchase, so whether
     * any purchase counts as verified depends on it.
     */
    private val BASE_64_ENCODED_PUBLIC_KEY =
        "YOUR_BASE_64_ENCODED_PUBLIC_KEY"

    // Google Play BillingClient
    private var mBillingClient: BillingClient? = null
    /**
     * Set in init before the first connection, because the setup callback logs through it.
     */
    private var mFirebaseAnalytics: FirebaseAnalytics

    // 临时缓存购买列表
    private val mPurchases = ArrayList<Purchase>()
    /**
     * Tokens already handed to consumeAsync. The set is created on the first call and nothing here
     * removes entries, so each token is consumed at most once for the life of this manager.
     */
    private var mTokensToBeConsumed: MutableSet<String>? =
        null
    /**
     * Becomes true only when setup returns OK and false on disconnect. executeServiceRequest reads
     * it to decide whether it must reconnect before running a request.
     */
    private var mIsServiceConnected: Boolean = false

    /**
     * The owner's callbacks. onConsumeFinished fires only when consumeAsync was called with
     * callback true. onPurchasesUpdated gets the verified cache on OK and the raw list for any
     * other code.
     */
    interface BillingUpdatesListener {
        fun onConsumeFinished(token: String, result: Int)
        fun onPurchasesUpdated(responseCode: Int, purchases: List<Purchase>?)
    }

    /**
     * Used by initiatePurchaseFlow. This class calls only onBillingInitError, both when connecting
     * fails and when the launch fails.
     */
    interface BillingInitErrorListener {
        fun onStartConnectionError(responseCode: Int)
        fun onBillingInitError(responseCode: Int)
    }

    interface StartConnectionListener {
        fun onStartConnectionError(responseCode: Int)
    }

    /**
     * The client is built with this object as its purchases listener. The first connection uses
     * the default showErrorToast of false, so a failed initial setup shows no toast. The follow-up
     * query has no listener, so its only effect is consuming donations.
     */
    init {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(mActivity.applicationContext)
        mBillingClient = BillingClient.newBuilder(mActivity).setListener(this).build()
        startServiceConnection(Runnable {
            Log.d(TAG, "Setup successful. Querying inventory.")
            queryPurchases()
        })
    }

    companion object {
        /**
         * Maps BillingClient response codes to localized text. For example, 1 gives the
         * user-canceled string, and an unmapped code such as 9 gives the unknown-code string
         * followed by " 9".
         */
        fun getErrorMessage(responseCode: Int, context: Context): String {
            return when (responseCode) {
                -2 -> context.getString(R.string.purchase_feature_not_supported)
                -1 -> context.getString(R.string.purchase_service_disconnected)
                1 -> context.getString(R.string.purchase_user_canceled)
                2 -> context.getString(R.string.purchase_service_unavailable)
                3 -> context.getString(R.string.purchase_billing_unavailable)
                4 -> context.getString(R.string.purchase_item_unavailable)
                5 -> context.getString(R.string.purchase_developer_error)
                6 -> context.getString(R.string.purchase_error)
                7 -> context.getString(R.string.purchase_item_already_owned)
                8 -> context.getString(R.string.purchase_item_not_owned)
                else -> context.getString(R.string.purchase_unknown_code) + " " + responseCode
            }
        }
    }

    /**
     * Handle a callback that purchases were updated from the Billing library
     * 购买状态更新回调
     */
    override fun onPurchasesUpdated(
        responseCode: Int,
        purchases: List<Purchase>?
    ) {
        Log.d(TAG, "------onPurchasesUpdated $responseCode, $purchases")
        // On OK each incoming purchase is signature-checked into mPurchases and the owner gets
        // that cache, not the raw list. If two purchases arrive and one has a bad signature, the
        // owner sees only the good one, plus anything still cached since the last queryPurchases.
        when (responseCode) {
            BillingClient.BillingResponse.OK -> {
                if (purchases != null)
                    for (purchase in purchases)
                        handlePurchase(purchase)
                // publish the purchases
                mBillingUpdatesListener.onPurchasesUpdated(responseCode, mPurchases)
            }
            BillingClient.BillingResponse.USER_CANCELED -> {
                mBillingUpdatesListener.onPurchasesUpdated(responseCode, purchases)
            }
            else -> {
                mBillingUpdatesListener.onPurchasesUpdated(responseCode, purchases)
            }
        }
    }

    /**
     * Starts the connection and times it. On OK it marks the service connected and runs the
     * pending request. On failure the request is never run; the code can show a toast and always
     * calls the error listener.
     */
    private fun startServiceConnection(
        executeOnSuccess: Runnable?,
        showErrorToast: Boolean = false,
        connectErrorListener: StartConnectionListener? = null
    ) {
        val eventParams = Bundle()
        // Taken before startConnection, so "spent" covers the whole setup round trip.
        val connStart = System.currentTimeMillis()
        mBillingClient?.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(@BillingClient.BillingResponse billingResponseCode: Int) {
                Log.d(TAG, "Setup finished. Response code: $billingResponseCode")
                eventParams.putLong("spent", System.currentTimeMillis() - connStart)
                eventParams.putInt("billing_response", billingResponseCode)
                mFirebaseAnalytics!!.logEvent("billing_setup_finished", eventParams)
                if (billingResponseCode == BillingClient.BillingResponse.OK) {
                    mIsServiceConnected = true
                    executeOnSuccess?.run()
                } else {
                    if (showErrorToast) {
                        val errorMessage = getErrorMessage(billingResponseCode, mActivity)
                        Toast.makeText(mActivity, errorMessage, Toast.LENGTH_LONG).show()
                    }
                    connectErrorListener?.onStartConnectionError(billingResponseCode)
                }
            }

            // This only clears the flag. The next request through executeServiceRequest then
            // reconnects.
            override fun onBillingServiceDisconnected() {
                mIsServiceConnected = false
            }
        })
    }

    fun queryPurchases(
        listener: PurchasesUpdatedListener? = null,
        startConnectionListener: StartConnectionListener? = null
    ) {
        executeServiceRequest(Runnable {
            val now = System.currentTimeMillis()
            // Play returns the INAPP purchases it holds; the call returns null only when no client
            // exists.
            val purchasesResult = mBillingClient?.queryPurchases(BillingClient.SkuType.INAPP)
            Log.i(TAG, "Querying purchases elapsed time: " + (System.currentTimeMillis() - now)
                    + " ms, code: " + purchasesResult?.responseCode
                    + "")

            if (purchasesResult != null && purchasesResult.responseCode == BillingClient.BillingResponse.OK) {
                val purchases = purchasesResult.purchasesList
                for (purchase in purchases) {
                    Log.d(TAG, "Purchase - " + purchase.sku)
                    // 根据 SKU 做类型判断
                    if (BillingConstants.getDonationSkuList().contains(purchase.sku)) {
                        // Donation products are consumed without notifying the owner, so they can
                        // be bought again. remove_ads is not a donation and is left owned.
                        consumeAsync(purchase.sku, purchase.purchaseToken, false)
                    }
                }
                // Only purchases whose signature checks out are reported as owned.
                listener?.onPurchasesUpdated(purchasesResult.responseCode,
                    purchases.filter { verifyValidSignature(it.originalJson, it.signature) })
            } else {
                Log.w(TAG, "queryPurchases() got an error response code: " + purchasesResult?.responseCode)
                // A null result, which means no client, is reported as ERROR.
                listener?.onPurchasesUpdated(
                    purchasesResult?.responseCode ?: BillingClient.BillingResponse.ERROR,
                    purchasesResult?.purchasesList
                )
            }
            // Empties the cache that onPurchasesUpdated fills, after the listener has already been
            // called.
            mPurchases.clear()
        }, startConnectionListener)
    }

    /**
     * 启动购买切换流程
     *
     * @param skuId SKU ID
     * @param billingType SKU Type
     * @param errorListener 错误监听
     */
    fun initiatePurchaseFlow(skuId: String, billingType: String, errorListener: BillingInitErrorListener? = null) {
        // Passes null old SKUs, so the flow buys the product outright instead of replacing one.
        initiatePurchaseFlow(skuId, null, billingType, errorListener)
    }

    private fun initiatePurchaseFlow(
        skuId: String,
        oldSkus: ArrayList<String>?,
        billingType: String,
        errorListener: BillingInitErrorListener? = null
    ) {
        // A failed connection reaches the caller through onBillingInitError, via the adapter
        // below.
        executeServiceRequest(Runnable {
            Log.d(TAG,
                "Launching in-app purchase flow. Replace old SKU? " + (oldSkus != null))
            val purchaseParams = BillingFlowParams.newBuilder()
                .setSku(skuId).setType(billingType).setOldSkus(oldSkus).build()
            // Starts as ERROR, so a missing client or an exception from launchBillingFlow both
            // report ERROR to the listener and to analytics.
            var responseCode = BillingClient.BillingResponse.ERROR
            try {
                responseCode = mBillingClient?.launchBillingFlow(mActivity, purchaseParams)
                    ?: BillingClient.BillingResponse.ERROR
            } catch (e: Exception) {

            }

            if (responseCode != BillingClient.BillingResponse.OK) {
                errorListener?.onBillingInitError(responseCode)
            }
            val bundle = Bundle()
            bundle.putInt("billing_response", responseCode)
            mFirebaseAnalytics!!.logEvent("initiate_purchase_flow", bundle)
        }, object : StartConnectionListener {
            override fun onStartConnectionError(responseCode: Int) {
                errorListener?.onBillingInitError(responseCode)
            }

        })
    }

    /**
     * Steps run in order: drop a token already scheduled, skip one-time products, record the
     * token, then send the request. A second call with the same token while the first is still
     * pending is ignored.
     */
    fun consumeAsync(skuId: String, purchaseToken: String, callback: Boolean = true) {
        // If we've already scheduled to consume this token - no action is needed
        if (mTokensToBeConsumed == null) {
            mTokensToBeConsumed = HashSet()
        } else if (mTokensToBeConsumed!!.contains(purchaseToken)) {
            Log.i(TAG, "Token was already scheduled to be consumed - skipping...")
            return
        }

        // This return happens before the token is recorded, so one-time products such as
        // remove_ads are never consumed and stay owned.
        if (BillingConstants.getOneTimeSkuList().contains(skuId))
            return

        mTokensToBeConsumed?.add(purchaseToken)

        val onConsumeListener = object : ConsumeResponseListener {
            // The callback flag is captured from the outer call. The analytics event is logged
            // either way, tagged with the product ID.
            override fun onConsumeResponse(responseCode: Int, purchaseToken: String) {
                Log.i(TAG, "onConsumeResponse - $responseCode cb-$callback")
                if (callback) {
                    mBillingUpdatesListener.onConsumeFinished(purchaseToken,
                        responseCode)
                }
                val bundle = Bundle()
                bundle.putInt("billing_response", responseCode)
                bundle.putString("sku", skuId)
                mFirebaseAnalytics!!.logEvent("consume_finished", bundle)
            }
        }

        // Routed through executeServiceRequest, so a dropped connection is re-established before
        // consuming.
        executeServiceRequest(Runnable {
            mBillingClient?.consumeAsync(purchaseToken, onConsumeListener)
        })
    }

    /**
     * When not connected it makes one reconnect attempt with an error toast enabled. The request
     * runs only if that setup returns OK; otherwise it is dropped and the optional listener is
     * told why.
     */
    private fun executeServiceRequest(
        runnable: Runnable,
        startConnectionListener: StartConnectionListener? = null
    ) {
        if (mIsServiceConnected) {
            runnable.run()
        } else {
            // If billing service was disconnected, we try to reconnect 1 time.
            startServiceConnection(runnable, true, startConnectionListener)
        }
    }

    /**
     * Adds the purchase to the cached list if its signature is valid
     */
    private fun handlePurchase(purchase: Purchase) {
        // A purchase that fails the check is left out of mPurchases, so an OK update never reports
        // it.
        if (!verifyValidSignature(purchase.originalJson, purchase.signature)) {
            Log.i(TAG, "Got a purchase: $purchase; but signature is bad. Skipping...")
            return
        }
        Log.d(TAG, "Got a verified purchase: $purchase")
        mPurchases.add(purchase)
    }

    /**
     * Verifies that the purchase was signed correctly for this developer's public key.
     *
     *
     * Note: It's strongly recommended to perform such check on your backend since hackers can replace
     * this method with "constant true" if they decompile/rebuild your app.
     *
     */
    private fun verifyValidSignature(signedData: String, signature: String): Boolean {
        // An IOException from the check counts as an invalid signature; any other exception
        // propagates to the caller.
        return try {
            Security.verifyPurchase(BASE_64_ENCODED_PUBLIC_KEY, signedData, signature)
        } catch (e: IOException) {
            Log.e(TAG, "Got an exception trying to validate a purchase: $e")
            false
        }
    }
}
