/*
 * Checks the plug-in's purchase paths end to end, from the call Unity would make to the message
 * sent back to Unity. With PaidBillingService installed as Play the tests pay, restore an owned
 * item or consume one; with UnpaidBillingService installed they expect failure. Each test installs
 * its service, invokes initBill, feeds any purchase result to the TestActivity, and idles the main
 * looper before reading UnityMessages.sent().
 */
package com.telsalio.billing.iaplibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.UnpaidBillingService;
import com.unity3d.player.UnityMessages;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PurchaseFlowTest {
    static final String SKU = "premium";
    /**
     * The exact calls expected on Unity's side for a success and for a failure.
     */
    static final List<String> SUCCESS = List.of("UnitySendMessage(PurchaseBinder, onSuccess, success)");
    static final List<String> FAILED = List.of("UnitySendMessage(PurchaseBinder, onFailed, fail)");
    /**
     * JUnit builds a new instance for each test, so each test gets its own activity.
     */
    final InAppTest unity = Robolectric.buildActivity(InAppTest.class).setup().get();

    /** Unity calls the private initBill through JNI; Android creates the TestActivity it starts. */
    TestActivity initBillFromUnity(String key, boolean consumable) throws Exception {
        Method initBill = InAppTest.class.getDeclaredMethod("initBill", Activity.class, String.class, String.class, boolean.class);
        initBill.setAccessible(true);
        initBill.invoke(unity, unity, SKU, key, consumable);
        // After building the activity, idling lets the work the setup posted on the main looper
        // finish before the caller goes on.
        TestActivity activity = Robolectric.buildActivity(TestActivity.class, shadowOf(unity).getNextStartedActivity()).setup().get();
        runFor(3);
        return activity;
    }

    static void runFor(int seconds) {
        // Advances the main looper's clock, running every post delayed by up to that many seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    static boolean purchaseFlowLaunched() {
        // The launch is observed only through this log line under the "unity" tag.
        return ShadowLog.getLogsForTag("unity").stream().anyMatch(item -> item.msg.equals("start launchPurchaseFlow"));
    }

    @Test
    public void nonConsumableFailsUnpaid() throws Exception {
        PaidBillingService.installAsPlay(new UnpaidBillingService());
        // An empty key makes IabHelper reject every signature, and the unpaid service then yields
        // one failure message.
        initBillFromUnity("", false);
        runFor(3);
        assertEquals(FAILED, UnityMessages.sent());
    }

    @Test
    public void nonConsumableSucceedsOncePaid() throws Exception {
        PaidBillingService play = new PaidBillingService();
        PaidBillingService.installAsPlay(play);
        TestActivity activity = initBillFromUnity(play.publicKey(), false);
        // Fed straight to TestActivity with its own request code, as Android would deliver it once
        // Play's screen closes.
        activity.onActivityResult(TestActivity.RC_REQUEST, Activity.RESULT_OK, play.paidResult(SKU));
        runFor(3);
        assertEquals(SUCCESS, UnityMessages.sent());
    }

    @Test
    public void ownedNonConsumableIsRestoredWithoutAPurchase() throws Exception {
        PaidBillingService play = new PaidBillingService();
        // Owned before setup, so the restore path answers success and no purchase flow is logged.
        play.owned.put(SKU, PaidBillingService.purchaseJson(SKU));
        PaidBillingService.installAsPlay(play);
        initBillFromUnity(play.publicKey(), false);
        runFor(3);
        assertEquals(SUCCESS, UnityMessages.sent());
        assertFalse(purchaseFlowLaunched());
    }

    @Test
    public void consumableIsBoughtConsumedAndReportedOnce() throws Exception {
        PaidBillingService play = new PaidBillingService();
        PaidBillingService.installAsPlay(play);
        TestActivity activity = initBillFromUnity(play.publicKey(), true);
        assertTrue(purchaseFlowLaunched());
        activity.onActivityResult(TestActivity.RC_REQUEST, Activity.RESULT_OK, play.paidResult(SKU));
        runFor(3);
        // Consumed exactly once, by the token that purchaseJson gives "premium".
        assertEquals(List.of("token-" + SKU), play.consumedTokens);
        assertEquals(SUCCESS, UnityMessages.sent());
    }

    @Test
    public void consumableFailsUnpaid() throws Exception {
        PaidBillingService.installAsPlay(new UnpaidBillingService());
        initBillFromUnity("", true);
        runFor(3);
        assertEquals(FAILED, UnityMessages.sent());
    }

    @Test
    public void testMethodAnswersUnityAfterFourSeconds() {
        // Nothing has arrived by three seconds and one message by four, so the answer is scheduled
        // between the two.
        Robolectric.buildActivity(TestActivity.class).setup().get().testMethod();
        runFor(3);
        assertEquals(List.of(), UnityMessages.sent());
        runFor(1);
        assertEquals(List.of("UnitySendMessage(ScriptManager, success, success)"), UnityMessages.sent());
    }

    @Test
    public void iapCallReportsToItsCallbackAndToItsLog() throws Exception {
        PaidBillingService.installAsPlay(new UnpaidBillingService());
        List<String> calls = new ArrayList<>();
        PurchaseCallback callback = new PurchaseCallback() {
            public void onSuccess() { calls.add("onSuccess"); }
            public void onFailed() { calls.add("onFailed"); }
            public void onIsPurchased(boolean isPurchased) { calls.add("onIsPurchased " + isPurchased); }
        };
        Method initBill = IAPCall.class.getDeclaredMethod("initBill", PurchaseCallback.class, Activity.class, String.class, String.class, boolean.class);
        initBill.setAccessible(true);
        initBill.invoke(new IAPCall(), callback, unity, SKU, "", false);
        runFor(3);
        // The callback first learns that nothing is owned, then learns of the failure.
        assertEquals(List.of("onIsPurchased false", "onFailed"), calls);

        // Counted before IAPCall starts, so the assertion needs only IAPCall's own log line to
        // appear.
        long failuresLogged = failuresLogged();
        Robolectric.buildActivity(IAPCall.class).setup();
        runFor(3);
        assertTrue("IAPCall started on its own logs its outcome", failuresLogged() > failuresLogged);
    }

    static long failuresLogged() {
        return ShadowLog.getLogsForTag("unity").stream().filter(item -> item.msg.endsWith("Purchase Failed.")).count();
    }
}
