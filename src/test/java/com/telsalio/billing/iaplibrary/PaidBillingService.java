/*
 * Answers the billing calls for a user who pays. getBuyIntent always answers with code 0, and
 * owned records each paid or preset SKU with its JSON. getPurchases appends the owned entries to
 * the parent's answer with fresh signatures, and consumePurchase removes the matching entry and
 * records its token. Because each instance generates a new RSA pair, a helper given another
 * instance's publicKey rejects this one's signatures.
 */
package com.telsalio.billing.iaplibrary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;

import com.android.vending.billing.UnpaidBillingService;

import org.robolectric.RuntimeEnvironment;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Tests only: a billing service for a user who pays, signing each purchase with a key pair of its own. */
public class PaidBillingService extends UnpaidBillingService {
    /**
     * Maps each SKU to its purchase JSON, in insertion order, which getPurchases keeps.
     */
    public final Map<String, String> owned = new LinkedHashMap<>();
    public final List<String> consumedTokens = new ArrayList<>();
    final KeyPair keys;

    public PaidBillingService() throws Exception {
        keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    }

    /** Makes the binder the one that binding to Play's billing service hands over. */
    public static void installAsPlay(IBinder binder) {
        // Robolectric then gives this binder to bindService calls for that component name.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), binder);
    }

    public String publicKey() {
        // NO_WRAP keeps the key on one line, and IabHelper's Base64.DEFAULT decoding accepts it.
        return Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
    }

    public String sign(String data) throws Exception {
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(data.getBytes("UTF-8"));
        return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
    }

    public static String purchaseJson(String sku) {
        // The token and order id derive from the SKU: "premium" gives purchaseToken
        // "token-premium" and orderId "order-premium", which the tests compare against.
        return "{\"orderId\":\"order-" + sku + "\",\"packageName\":\"com.ralnovex.vinayakapps\",\"productId\":\"" + sku
                + "\",\"purchaseTime\":1700000000000,\"purchaseState\":0,\"developerPayload\":\"\",\"purchaseToken\":\"token-" + sku + "\"}";
    }

    /** The result that Play's purchase screen returns once the user has paid for the SKU. */
    public Intent paidResult(String sku) throws Exception {
        // Recorded as owned as well, so a later getPurchases lists it just as it lists preset
        // entries.
        owned.put(sku, purchaseJson(sku));
        return new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", purchaseJson(sku))
                .putExtra("INAPP_DATA_SIGNATURE", sign(purchaseJson(sku)));
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 0);
        // A PendingIntent for a plain Activity, so IabHelper has something to start; the tests
        // feed the purchase result in themselves.
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
                new Intent(RuntimeEnvironment.getApplication(), Activity.class), PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        // The parent's bundle must already hold the three lists, since the entries are added to
        // them in place.
        Bundle answer = super.getPurchases(apiVersion, packageName, type, continuationToken);
        try {
            for (Map.Entry<String, String> entry : owned.entrySet()) {
                answer.getStringArrayList("INAPP_PURCHASE_ITEM_LIST").add(entry.getKey());
                answer.getStringArrayList("INAPP_PURCHASE_DATA_LIST").add(entry.getValue());
                answer.getStringArrayList("INAPP_DATA_SIGNATURE_LIST").add(sign(entry.getValue()));
            }
        } catch (Exception e) {
            // Rethrown unchecked because the overridden method declares no checked exception for a
            // signing failure.
            throw new IllegalStateException(e);
        }
        return answer;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Map.Entry<String, String> entry : owned.entrySet()) {
            // Matched by the token text inside the stored JSON; returning right after remove ends
            // the iteration before the map is touched again.
            if (entry.getValue().contains("\"purchaseToken\":\"" + purchaseToken + "\"")) {
                owned.remove(entry.getKey());
                consumedTokens.add(purchaseToken);
                return 0;
            }
        }
        // Unknown tokens get the parent's answer.
        return super.consumePurchase(apiVersion, packageName, purchaseToken);
    }
}
