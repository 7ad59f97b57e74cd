/*
 * Exercises IabHelper against services installed for Play's component: setup failure and success,
 * inventory from signed owned purchases, a paid purchase that is then consumed, and rejected
 * signatures or cancels. The listeners append to shared lists, so indexes count across the calls
 * within a test: results.get(0) is setup's outcome and later entries follow call order. setUp and
 * queryInventory idle the main looper, because IabHelper reports there.
 */
package com.telsalio.billing.iaplibrary.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.android.vending.billing.UnpaidBillingService;
import com.telsalio.billing.iaplibrary.PaidBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IabHelperTest {
    static final String SKU = "premium";
    static final int RC = 10001;
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    final List<IabResult> results = new ArrayList<>();
    final List<Purchase> purchases = new ArrayList<>();
    final List<Inventory> inventories = new ArrayList<>();
    final IabHelper.OnIabPurchaseFinishedListener onPurchase = (result, purchase) -> {
        results.add(result);
        purchases.add(purchase);
    };

    IabHelper setUp(IBinder play, String key) {
        // null installs nothing, which leaves whatever binder an earlier call in the same test
        // installed.
        if (play != null) PaidBillingService.installAsPlay(play);
        IabHelper helper = new IabHelper(activity, key);
        int reported = results.size();
        helper.startSetup(results::add);
        // Checked before idling: startSetup must not call its listener from inside the call.
        assertEquals("setup reports later, not from inside the call", reported, results.size());
        idle();
        return helper;
    }

    Inventory queryInventory(IabHelper helper) {
        helper.queryInventoryAsync((result, inventory) -> inventories.add(inventory));
        idle();
        // The last inventory reported, which is null if the query failed.
        return inventories.get(inventories.size() - 1);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void setupFailsWhenNoServiceIsHandedOverOrBindingFails() {
        IabHelper helper = setUp(null, "");
        assertTrue(results.get(0).isFailure());
        // Setup failed, so this reports not set up synchronously and passes a null purchase.
        helper.launchPurchaseFlow(activity, SKU, RC, onPurchase);
        assertTrue(results.get(1).isFailure());
        assertNull(purchases.get(0));

        // bindService now returns false, so the posted failure becomes results.get(2).
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
        setUp(null, "");
        assertTrue(results.get(2).isFailure());
    }

    @Test
    public void unpaidServiceOwnsNothingAndAPurchaseFails() {
        // Setup succeeds because the unpaid service answers isBillingSupported with 0, yet it owns
        // nothing and the purchase fails.
        IabHelper helper = setUp(new UnpaidBillingService(), "");
        assertTrue(results.get(0).isSuccess());
        assertFalse(queryInventory(helper).hasPurchase(SKU));

        helper.launchPurchaseFlow(activity, SKU, RC, onPurchase);
        assertTrue(results.get(1).isFailure());
        assertNull(purchases.get(0));
    }

    @Test
    public void paidServiceGivesTheSignedPurchaseAndConsumesIt() throws Exception {
        PaidBillingService play = new PaidBillingService();
        play.owned.put("owned", PaidBillingService.purchaseJson("owned"));
        IabHelper helper = setUp(play, play.publicKey());
        assertEquals("token-owned", queryInventory(helper).getPurchase("owned").getToken());

        helper.launchPurchaseFlow(activity, SKU, RC, onPurchase);
        // The wrong request code returns false and keeps the listener, so the next call with RC is
        // still handled.
        assertFalse(helper.handleActivityResult(RC + 1, Activity.RESULT_OK, play.paidResult(SKU)));
        assertTrue(helper.handleActivityResult(RC, Activity.RESULT_OK, play.paidResult(SKU)));
        assertTrue(results.get(1).isSuccess());
        Purchase purchase = purchases.get(0);
        assertEquals(SKU, purchase.getSku());
        // Read from the purchaseTime that purchaseJson writes.
        assertEquals(1700000000000L, purchase.getPurchaseTime());

        helper.consumeAsync(purchase, (consumed, result) -> results.add(result));
        idle();
        assertTrue(results.get(2).isSuccess());
        assertEquals(List.of("token-" + SKU), play.consumedTokens);
    }

    @Test
    public void unverifiedOrCancelledPurchasesFail() throws Exception {
        PaidBillingService play = new PaidBillingService();
        IabHelper helper = setUp(play, play.publicKey());
        // The signature is over "{}" instead of the purchase data, so verification fails.
        Intent forged = play.paidResult(SKU).putExtra("INAPP_DATA_SIGNATURE", play.sign("{}"));
        helper.launchPurchaseFlow(activity, SKU, RC, onPurchase);
        assertTrue(helper.handleActivityResult(RC, Activity.RESULT_OK, forged));
        helper.launchPurchaseFlow(activity, SKU, RC, onPurchase);
        // A cancel with no data reports IABHELPER_USER_CANCELLED and a null purchase.
        assertTrue(helper.handleActivityResult(RC, Activity.RESULT_CANCELED, null));
        assertTrue(results.get(1).isFailure());
        assertTrue(results.get(2).isFailure());
        assertEquals(2, purchases.size());
        assertNull(purchases.get(0));
        assertNull(purchases.get(1));

        // No new binder is installed, so play still answers; it owns SKU because paidResult
        // recorded it above, but its signatures don't match a fresh instance's key.
        IabHelper otherKey = setUp(null, new PaidBillingService().publicKey());
        assertFalse("an owned purchase signed with another key is left out", queryInventory(otherKey).hasPurchase(SKU));
    }
}
