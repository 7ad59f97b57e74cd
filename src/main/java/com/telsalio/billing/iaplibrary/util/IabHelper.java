/*
 * Wraps Google Play's billing service for one-time "inapp" items. startSetup binds to Play's
 * billing service and asks whether billing is supported. After that, queryInventoryAsync,
 * launchPurchaseFlow together with handleActivityResult, and consumeAsync all call the bound
 * service. mSetupDone turns true only when the service reports billing as supported, and the
 * inventory, purchase and consume calls check it first, answering IABHELPER_NOT_SET_UP otherwise;
 * dispose and a service disconnect clear it again. Purchase data reaches an Inventory or a
 * listener only once verifyPurchase accepts its signature. Setup and the async calls report on the
 * main thread through mHandler, after the calling method has returned.
 */
package com.telsalio.billing.iaplibrary.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * The project's helper over Google Play's in-app billing service (billing API version 3).
 * Setup and the ...Async calls report to their listener later, on the main thread.
 * A purchase is accepted only when its signature verifies against the app's base64 public key.
 */
public class IabHelper {

    // Play's billing response codes
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    /**
     * Indexed by Play's response code, so the order must follow the codes: billingResult(4) gives
     * "Item Unavailable" and billingResult(8) gives "Item Not Owned".
     */
    static final String[] BILLING_RESPONSE_MESSAGES = {"OK", "User Canceled", "Service Unavailable",
            "Billing Unavailable", "Item Unavailable", "Developer Error", "Error", "Item Already Owned",
            "Item Not Owned"};

    // IabHelper's own error codes
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    /**
     * These codes are negative, so billingResult finds no message for them, and
     * IabResult.isSuccess, which accepts only 0, counts each of them as a failure.
     */
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_SETUP_FAILED = -1006;
    public static final int IABHELPER_NOT_SET_UP = -1007;

    static final int API_VERSION = 3;
    static final String ITEM_TYPE_INAPP = "inapp";
    static final String TAG = "IabHelper";

    Context mContext;
    String mSignatureBase64;
    /**
     * Set from the binder in onServiceConnected and cleared on disconnect or dispose; the calls
     * below only use it once mSetupDone is true.
     */
    IInAppBillingService mService;
    ServiceConnection mServiceConn;
    boolean mSetupDone = false;
    /**
     * Together with mPurchaseListener, this holds the purchase that is pending between
     * launchPurchaseFlow and handleActivityResult; a null listener means no purchase is awaited.
     */
    int mRequestCode;
    OnIabPurchaseFinishedListener mPurchaseListener;
    /**
     * Bound to the main looper, so posted work and listener calls run on the main thread whatever
     * thread posts them.
     */
    final Handler mHandler = new Handler(Looper.getMainLooper());

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public IabHelper(Context context, String base64PublicKey) {
        // The application context, so binding and package lookups don't hang on the Context passed
        // in.
        mContext = context.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    /**
     * Binding is asynchronous: the outcome arrives in onServiceConnected or, when bindService
     * refuses, through a post, so the listener is never called before startSetup returns.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                mService = IInAppBillingService.Stub.asInterface(binder);
                // AIDL's asInterface gives null for a null binder; setup then fails and mSetupDone
                // stays false.
                if (mService == null) {
                    listener.onIabSetupFinished(new IabResult(IABHELPER_SETUP_FAILED, "Billing service unavailable on device."));
                    return;
                }
                try {
                    int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    // Any code but 0, e.g. 3 ("Billing Unavailable"), leaves mSetupDone false and
                    // reports that code's message.
                    mSetupDone = response == BILLING_RESPONSE_RESULT_OK;
                    listener.onIabSetupFinished(mSetupDone ? new IabResult(response, "Setup successful.") : billingResult(response));
                } catch (RemoteException e) {
                    listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Later calls report not set up until startSetup binds again.
                mService = null;
                mSetupDone = false;
            }
        };

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // bindService needs an explicit service intent, and naming Play's package makes this one
        // explicit.
        serviceIntent.setPackage("com.android.vending");
        if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            // Cleared so dispose doesn't unbind a connection that was never bound.
            mServiceConn = null;
            // Posted rather than called directly, so the failure report stays asynchronous like
            // the success path.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onIabSetupFinished(new IabResult(IABHELPER_SETUP_FAILED, "Billing service unavailable on device."));
                }
            });
        }
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // A fresh inventory for each query; on failure the listener gets null instead,
                // even if earlier pages had filled it.
                Inventory inventory = new Inventory();
                IabResult result = queryPurchases(inventory);
                listener.onQueryInventoryFinished(result, result.isSuccess() ? inventory : null);
            }
        });
    }

    /**
     * Fills the given inventory from every page of owned purchases and returns the outcome; it
     * runs on the caller's thread, which is the main thread when called from queryInventoryAsync.
     */
    IabResult queryPurchases(Inventory inventory) {
        if (!mSetupDone) return notSetUp();
        try {
            String continuationToken = null;
            // Each page's continuation token is passed to the next getPurchases, and the loop ends
            // on a page whose token is null or empty.
            do {
                Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continuationToken);
                // A bundle without RESPONSE_CODE counts as OK.
                int response = owned.getInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
                if (response != BILLING_RESPONSE_RESULT_OK) return billingResult(response);
                ArrayList<String> purchaseData = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                if (purchaseData == null || signatures == null) {
                    return new IabResult(IABHELPER_BAD_RESPONSE, "Bundle returned from getPurchases() doesn't contain required fields.");
                }
                // The two lists are paired by index: entry i's signature is signatures.get(i).
                for (int i = 0; i < purchaseData.size(); i++) {
                    // Entries that fail verification are logged and skipped without failing the
                    // query, so the result can be success with fewer purchases than the service
                    // listed.
                    if (verifyPurchase(purchaseData.get(i), signatures.get(i))) {
                        inventory.addPurchase(new Purchase(ITEM_TYPE_INAPP, purchaseData.get(i), signatures.get(i)));
                    } else {
                        Log.w(TAG, "Owned purchase left out, its signature does not verify: " + purchaseData.get(i));
                    }
                }
                continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
            } while (!TextUtils.isEmpty(continuationToken));
            return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
        } catch (RemoteException e) {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
        } catch (JSONException e) {
            return new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
        }
    }

    /**
     * Failures reach the listener synchronously; on success the result comes later through
     * handleActivityResult, which the caller's Activity must feed from its onActivityResult.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        if (!mSetupDone) {
            listener.onIabPurchaseFinished(notSetUp(), null);
            return;
        }
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, "");
            int response = buyIntentBundle.getInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(billingResult(response), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // Saved before the screen starts so handleActivityResult can match the request code
            // that comes back.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (RemoteException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
        } catch (IntentSender.SendIntentException e) {
            // Cleared so that a later activity result with this request code isn't taken for this
            // purchase.
            mPurchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Failed to send intent."), null);
        }
    }

    /** Returns false for another request code; else reports the purchase result to the listener. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A different request code leaves the pending listener in place, so a later result with
        // the matching code is still handled.
        if (requestCode != mRequestCode || mPurchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before reporting, so each launched purchase is reported once and a repeated
        // result returns false.
        mPurchaseListener = null;

        IabResult result;
        Purchase purchase = null;
        // A missing extra, or missing data, counts as OK here and leaves the decision to the
        // branches below.
        int response = data == null ? BILLING_RESPONSE_RESULT_OK : data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        // Checked first, so a cancel reports IABHELPER_USER_CANCELLED even when data is null; a
        // RESULT_OK intent carrying RESPONSE_CODE 1 instead yields billingResult(1), "User
        // Canceled", with code 1.
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        } else if (resultCode != Activity.RESULT_OK || data == null) {
            result = new IabResult(IABHELPER_BAD_RESPONSE, "Unexpected purchase result: " + resultCode);
        } else if (response != BILLING_RESPONSE_RESULT_OK) {
            result = billingResult(response);
        } else {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            // A missing signature also fails here, because verifyPurchase rejects empty
            // signatures.
            if (purchaseData == null || !verifyPurchase(purchaseData, signature)) {
                result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
            } else {
                try {
                    purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, signature);
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
                }
            }
        }
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /**
     * The consume runs later on the main thread, and the listener gets the same Purchase back
     * together with the outcome.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                IabResult result;
                if (!mSetupDone) {
                    result = notSetUp();
                } else {
                    try {
                        // Consumption goes by purchase token, not by SKU.
                        int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
                        result = response == BILLING_RESPONSE_RESULT_OK
                                ? new IabResult(response, "Successful consume of sku " + purchase.getSku())
                                : billingResult(response);
                    } catch (RemoteException e) {
                        result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming.");
                    }
                }
                listener.onConsumeFinished(purchase, result);
            }
        });
    }

    /**
     * Returns the helper to its pre-setup state; calls made after this report not set up until
     * startSetup runs again.
     */
    public void dispose() {
        if (mServiceConn != null) mContext.unbindService(mServiceConn);
        mServiceConn = null;
        mService = null;
        mSetupDone = false;
        mPurchaseListener = null;
    }

    /** True when the signature verifies (SHA1withRSA) against the app's key; no key accepts nothing. */
    boolean verifyPurchase(String purchaseData, String signature) {
        // An empty signature is also rejected, and both queryPurchases and handleActivityResult
        // then drop that purchase.
        if (TextUtils.isEmpty(mSignatureBase64) || TextUtils.isEmpty(signature)) return false;
        try {
            // The key is decoded and parsed on every call; a malformed key throws into the catch
            // below, which also gives false.
            byte[] encodedKey = Base64.decode(mSignatureBase64, Base64.DEFAULT);
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encodedKey)));
            // The signature covers the exact UTF-8 bytes of the JSON text, so purchaseData must
            // arrive unaltered.
            verifier.update(purchaseData.getBytes("UTF-8"));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.e(TAG, "Signature verification failed: " + e);
            return false;
        }
    }

    static IabResult billingResult(int response) {
        // Codes outside 0..8, IabHelper's own negative ones included, get "Unknown response"
        // instead of an out-of-range index.
        boolean known = response >= 0 && response < BILLING_RESPONSE_MESSAGES.length;
        return new IabResult(response, known ? BILLING_RESPONSE_MESSAGES[response] : "Unknown response");
    }

    static IabResult notSetUp() {
        return new IabResult(IABHELPER_NOT_SET_UP, "In-app billing is not set up.");
    }
}
