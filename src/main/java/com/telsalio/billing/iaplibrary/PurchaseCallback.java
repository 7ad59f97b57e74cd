/*
 * Callbacks through which billing reports success, failure and ownership.
 */
package com.telsalio.billing.iaplibrary;

public interface PurchaseCallback {
    void onSuccess();
    void onFailed();
    void onIsPurchased(boolean isPurchased);
}
