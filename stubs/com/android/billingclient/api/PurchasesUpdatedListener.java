/*
 * Stand-in for the Play Billing Library 1.x purchases listener (not served by any registry here).
 * A Java interface, as in the library, so Kotlin callers may take the list as List or MutableList.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(int responseCode, List<Purchase> purchases);
}
