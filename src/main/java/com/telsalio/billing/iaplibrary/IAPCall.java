/*
 * Runs an in-app billing flow for one SKU inside an Activity and reports outcomes through a
 * PurchaseCallback. initBill creates an IabHelper and starts setup. When setup succeeds it starts
 * an inventory query through consumeItem, and a 1000 ms delayed task then launches the purchase
 * flow with RC_REQUEST. Purchase results come back through onActivityResult into
 * mPurchaseFinishedListener. For consumable SKUs that listener starts consumption, whose result
 * reaches mConsumeFinishedListener; for other SKUs it reports success directly. The shared
 * isFirstTime flag keeps failures from the setup-time inventory query quiet and is cleared just
 * before the purchase flow starts, and onDestroy nulls the helper, which every listener checks
 * first.
 */
package com.telsalio.billing.iaplibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.telsalio.billing.iaplibrary.util.IabHelper;
import com.telsalio.billing.iaplibrary.util.IabResult;
import com.telsalio.billing.iaplibrary.util.Inventory;
import com.telsalio.billing.iaplibrary.util.Purchase;

public class IAPCall extends Activity {

    Context context;
    /**
     * SKU used by onCreate; initBill overwrites it, and every listener matches purchases and
     * inventory against it.
     */
    String ITEM_SKU = "android.test.purchased";
    String base64EncodedPublicKey = "";
    /**
     * Request code given to launchPurchaseFlow; onActivityResult hands only results carrying this
     * code to the helper.
     */
    static final int RC_REQUEST = 10001;
    IabHelper mHelper;

    final String TAG = "unity";

    /**
     * Set when a matching purchase is found or verified; only the inventory listener reads it, to
     * decide whether to consume.
     */
    boolean mIsPremiumPaidModules = false;
    PurchaseCallback purchaseCallback;
    /**
     * True from a successful setup until the delayed purchase launch; while true, failed queries
     * and purchases do not call complain.
     */
    boolean isFirstTime = false;
    /**
     * Selects consume-after-purchase (true) or plain ownership reporting (false) in the listeners.
     */
    boolean isConsumable = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        // Uses the default SKU and sets no callback, so every outcome of this path is only logged.
        initBill(ITEM_SKU, "", isConsumable);
    }

    private void initBill(String item_sku, String base64Key, boolean isConsumable) {
        ITEM_SKU = item_sku;
        base64EncodedPublicKey = base64Key;
        this.isConsumable = isConsumable;
        Log.e(TAG, item_sku);
        Log.e(TAG, base64Key);
        try {
            // Exceptions from creating the helper or starting setup end up in the toast below; a
            // setup failure reported through result is only logged.
            mHelper = new IabHelper(this, base64EncodedPublicKey);
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    if (result.isSuccess()) {
                        isFirstTime = true;
                        Log.d(TAG, "In-app Billing is set up OK");
                        // Runs while isFirstTime is true, so a failed query here stays silent.
                        consumeItem();
                    } else {
                        Log.d(TAG, "In-app Billing setup failed: " + result);
                    }
                }
            });

            final Handler handler = new Handler();
            // Scheduled 1000 ms after startSetup whether or not setup succeeds; the Handler posts
            // to the calling thread's Looper.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Cleared before launch so that failures from the purchase flow and later
                    // queries go through complain.
                    isFirstTime = false;
                    mHelper.launchPurchaseFlow(IAPCall.this, ITEM_SKU, RC_REQUEST, mPurchaseFinishedListener);
                }
            }, 1000);

        } catch (Exception e) {
            Toast.makeText(context, "Error in IabHelper", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same flow as the other overload, but billing runs against the given activity, outcomes go to
     * purchaseCallback, and the purchase flow is scheduled only after setup succeeds.
     * purchaseCallback must not be null, because the log call below dereferences it outside the
     * try block.
     */
    private void initBill(PurchaseCallback purchaseCallback, final Activity activity, String item_sku, String base64Key, boolean isConsumable) {
        context = activity;
        this.purchaseCallback = purchaseCallback;
        ITEM_SKU = item_sku;
        base64EncodedPublicKey = base64Key;
        this.isConsumable = isConsumable;
        Log.e(TAG, item_sku);
        Log.e(TAG, base64Key);
        Log.e(TAG, purchaseCallback.toString());
        try {
            mHelper = new IabHelper(activity, base64EncodedPublicKey);
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    if (result.isSuccess()) {
                        isFirstTime = true;
                        Log.e(TAG, "In-app Billing is set up OK");
                        consumeItem();

                        final Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                isFirstTime = false;
                                mHelper.launchPurchaseFlow(activity, ITEM_SKU, RC_REQUEST, mPurchaseFinishedListener);
                            }
                        }, 1000);

                    } else {
                        Log.e(TAG, "In-app Billing setup failed: " + result);
                    }
                }
            });
        } catch (Exception e) {
            Toast.makeText(context, "Error in IabHelper", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Turns a purchase result into consumption or into a success callback, depending on
     * isConsumable.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            if (mHelper == null) return;

            // While isFirstTime is still true, a failed result is not reported here and falls
            // through to the later branches.
            if (result.isFailure() && !isFirstTime) {
                complain("Your Purchase Failed. " + result);
                Log.e(TAG, "line no 145 Purchase Failed.");
                return;
            } else if (purchase != null && !verifyDeveloperPayload(purchase)) {
                Log.e(TAG, "Error purchasing. Authenticity verification failed.");
                Log.e(TAG, "line no 151 Purchase Failed.");
            } else if (purchase.getSku().equals(ITEM_SKU) && isConsumable) {
                mIsPremiumPaidModules = true;
                try {
                    mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                } catch (Exception e) {
                    complain("Error consuming gas. Another async operation in progress.");
                    Log.e("Error", e.toString());
                }
                return;
            } else if (purchase.getSku().equals(ITEM_SKU)) {
                Log.e(TAG, "Purchase Success.");
                mIsPremiumPaidModules = true;
                if (purchaseCallback != null) purchaseCallback.onSuccess();
            }
        }
    };

    /**
     * Only starts an inventory query; any consumption happens in mReceivedInventoryListener.
     */
    public void consumeItem() {
        mHelper.queryInventoryAsync(mReceivedInventoryListener);
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mReceivedInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // Non-consumables report ownership through onIsPurchased; consumables consume an owned
        // purchase, but only outside the setup-time query.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

            if (mHelper == null) return;

            if (result.isFailure() && !isFirstTime) {
                complain("Restore Failed. Try Again..!!" + result);
                Log.e(TAG, "line no 186 Purchase Failed.");
                return;
            } else if (inventory != null) {
                if (!isConsumable) {
                    boolean isPurchased = inventory.hasPurchase(ITEM_SKU);
                    Log.e(TAG, "isPurchased : " + isPurchased);
                    if (purchaseCallback != null) purchaseCallback.onIsPurchased(isPurchased);
                }

                if (isConsumable) {
                    Purchase premiumPurchase = inventory.getPurchase(ITEM_SKU);
                    mIsPremiumPaidModules = (premiumPurchase != null && verifyDeveloperPayload(premiumPurchase));
                    Log.d(TAG, "User is " + (mIsPremiumPaidModules ? "PREMIUM" : "NOT PREMIUM"));
                    // Skipped while isFirstTime is true, so the setup-time query only sets the
                    // flag. A later query consumes the owned item, which leads to onSuccess or
                    // onFailed.
                    if (mIsPremiumPaidModules && !isFirstTime) {
                        try {
                            mHelper.consumeAsync(inventory.getPurchase(ITEM_SKU), mConsumeFinishedListener);
                        } catch (Exception e) {
                            complain("Error consuming gas. Another async operation in progress.");
                            Log.e("Error", e.toString());
                        }
                    }
                } else {
                    Purchase premiumPurchase = inventory.getPurchase(ITEM_SKU);
                    mIsPremiumPaidModules = (premiumPurchase != null && verifyDeveloperPayload(premiumPurchase));
                    Log.d(TAG, "User is " + (mIsPremiumPaidModules ? "PREMIUM" : "NOT PREMIUM"));
                    // A missing non-consumable purchase is reported as a failed restore only after
                    // the setup-time query.
                    if (!mIsPremiumPaidModules && !isFirstTime) {
                        complain("Your Restore Failed.");
                    }
                }

            }

        }
    };

    // Checks if the item has already been purchased
    IabHelper.QueryInventoryFinishedListener isPurchased = new IabHelper.QueryInventoryFinishedListener() {
        // Only logs whether a non-consumable SKU is owned; no callback is called.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            if (mHelper == null) return;
            if (result.isFailure() && !isFirstTime) {
                complain("Restore Failed. Try Again..!!" + result);
                Log.e(TAG, "line no 241 Purchase Failed.");
                return;
            } else if (inventory != null && !isConsumable) {
                boolean _isPurchased = inventory.hasPurchase(ITEM_SKU);
                Log.e(TAG, _isPurchased + "");
                Log.e(TAG, "Purchased Already.");
                return;
            }
        }
    };

    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener =

            new IabHelper.OnConsumeFinishedListener() {

                // Maps the consume result onto onSuccess or onFailed when a callback is set.
                public void onConsumeFinished(Purchase purchase, IabResult result) {

                    if (result.isSuccess()) {
                        // Handle the success of the consume operation.
                        Log.e(TAG, "Purchase Success.");
                        Log.d(TAG, "In-app Billing " + result.isSuccess());
                        if (purchaseCallback != null) purchaseCallback.onSuccess();
                    } else {
                        Log.d(TAG, "In-app handle error");
                        Log.e(TAG, "line no 306 Purchase Failed.");
                        if (purchaseCallback != null) purchaseCallback.onFailed();
                    }
                }
            };

    /**
     * Reads the developer payload without comparing it and returns true for every purchase, so the
     * verification checks in the listeners always pass.
     */
    boolean verifyDeveloperPayload(Purchase p) {
        p.getDeveloperPayload();
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e(TAG, "on Activity Result called");
        super.onActivityResult(requestCode, resultCode, data);
        // Only billing results go to the helper; if the helper does not handle one, the superclass
        // method runs a second time.
        if (requestCode == RC_REQUEST) {
            if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
                Log.e(TAG, "In side mHelper on Activity Result called");
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    void alert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        Log.d(TAG, "Showing alert dialog: " + message);
        bld.create().show();
    }

    /**
     * Messages containing "Item Already Owned", including the appended result text, are only
     * logged; any other message calls onFailed when a callback is set.
     */
    void complain(String message) {
        Log.e("marbles", "Error. Try Again..!!" + message);
        if (message.contains("Item Already Owned")) {
            Log.e(TAG, "Purchased Already.");
        } else {
            Log.e(TAG, " line no 345 Purchase Failed.");
            if (purchaseCallback != null) purchaseCallback.onFailed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Nulling the helper makes listeners that fire after destruction return early.
        if (mHelper != null) mHelper.dispose();
        mHelper = null;
    }

}
