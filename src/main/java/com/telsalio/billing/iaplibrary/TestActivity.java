/*
 * Runs one in-app billing purchase for a caller that starts this activity with the extras
 * item_sku, base64Key and isConsumable. The flow is: read the extras, set up IabHelper, query the
 * inventory, then either restore an owned non-consumable or launch the purchase UI, and consume
 * the purchase when it is consumable. Each path ends in success or fail, which close the activity
 * and forward the outcome to InAppTest after a delay. The isFirstTime flag and mHelper are shared
 * by the listeners: isFirstTime stays true from setup until the purchase UI is launched, and a
 * null mHelper after onDestroy makes the listeners return early.
 */
package com.telsalio.billing.iaplibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.telsalio.billing.iaplibrary.util.IabHelper;
import com.telsalio.billing.iaplibrary.util.IabResult;
import com.telsalio.billing.iaplibrary.util.Inventory;
import com.telsalio.billing.iaplibrary.util.Purchase;
import com.unity3d.player.UnityPlayer;

public class TestActivity extends Activity {

	// The helper object
	IabHelper mHelper;
	/**
	 * Used only when the starting intent carries no item_sku extra; otherwise it is replaced
	 * before billing starts.
	 */
	String ITEM_SKU = "android.test.purchased";
	String base64EncodedPublicKey = "";
	final String TAG = "unity";
	boolean mIsPremiumPaidModules = false;
	Activity activity;
	/**
	 * Set true after setup succeeds and cleared just before the purchase UI opens, so an
	 * inventory-query failure right after setup does not end the activity.
	 */
	boolean isFirstTime = false;
	/**
	 * Chooses the branch in both listeners: consumable purchases go through consumeAsync before
	 * success, non-consumables succeed directly.
	 */
	boolean isConsumable = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		Log.e("unity", "onCreate called");

		// The one-second delay runs the setup after onCreate has returned; the window is
		// transparent and untitled, so only the billing UI is visible.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// Without an item_sku extra nothing is started and the activity stays open with no
				// result sent.
				if (getIntent() != null && getIntent().hasExtra("item_sku")) {
					ITEM_SKU = getIntent().getStringExtra("item_sku");
					base64EncodedPublicKey = getIntent().getStringExtra("base64Key");
					isConsumable = getIntent().getBooleanExtra("isConsumable", false);
					initBill(ITEM_SKU, base64EncodedPublicKey, isConsumable);
				}
			}
		}, 1000);

	}

	/**
	 * Stores the SKU, key and consumable flag in the shared fields the listeners read, then starts
	 * asynchronous setup; a setup failure or thrown exception is only logged, so no fail result is
	 * sent.
	 */
	private void initBill(String key, String base64Key, boolean isConsume) {
		Log.e(TAG, "initBill called");
		ITEM_SKU = key;
		base64EncodedPublicKey = base64Key;
		isConsumable = isConsume;
		Log.e(TAG, ITEM_SKU);
		Log.e(TAG, base64EncodedPublicKey);
		try {
			mHelper = new IabHelper(this, base64EncodedPublicKey);

			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				public void onIabSetupFinished(IabResult result) {
					if (!result.isSuccess()) {
						// Oh noes, there was a problem.
						Log.d(TAG, " initBill In-app Billing setup failed: " + result);
					} else {
						isFirstTime = true;
						Log.d(TAG, "consumeItem start In-app Billing is set up OK");
						consumeItem();
					}
				}
			});
		} catch (Exception e) {
			Log.d(TAG, e.toString());
		}
	}

	/**
	 * Request code passed to launchPurchaseFlow and matched again in onActivityResult to route the
	 * result back to mHelper.
	 */
	static final int RC_REQUEST = 10001;

	public void consumeItem() {
		mHelper.queryInventoryAsync(mReceivedInventoryListener);
	}

	/**
	 * Decides whether to restore, consume or buy. For a consumable, an owned purchase is consumed
	 * before buying again only when isFirstTime is false; on the first query after setup
	 * isFirstTime is true, so the purchase flow is launched directly.
	 */
	IabHelper.QueryInventoryFinishedListener mReceivedInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			// Have we been disposed of in the meantime? If so quit.
			if (mHelper == null) {
				return;
			}

			// Is it a failure?
			if (result.isFailure() && !isFirstTime) {
				// Reached only when isFirstTime is false; a failure on the first query after setup
				// falls through to the inventory branch instead.
				complain("Restore Failed. Try Again..!!" + result);
				Log.e(TAG, "line no 117 Purchase Failed.");
				Log.e(TAG, "No payload detailed received for SKU " + ITEM_SKU);
				fail("InventoryListener");
				return;
			} else if (inventory != null) {
				if (!isConsumable) {
					boolean isPurchased = inventory.hasPurchase(ITEM_SKU);
					Log.e(TAG, "isPurchased : " + isPurchased);
				}

				if (isConsumable) {
					Purchase premiumMarblesCheck = inventory.getPurchase(ITEM_SKU);

					Log.d(TAG, "BEFORE " + printPayLoad(premiumMarblesCheck));

					mIsPremiumPaidModules = (premiumMarblesCheck != null && verifyDeveloperPayload(premiumMarblesCheck));

					Log.d(TAG, "User is " + (mIsPremiumPaidModules ? "PREMIUM" : "NOT PREMIUM"));

					if (mIsPremiumPaidModules && !isFirstTime) {
						try {
							mHelper.consumeAsync(inventory.getPurchase(ITEM_SKU), mConsumeFinishedListener);
							launchPurchaseFlow();
						} catch (Exception e) {
							complain("Error consuming gas. Another async operation in progress.");
							Log.e("Error", e.toString());
						}
					} else {
						launchPurchaseFlow();
					}
				} else {
					// A non-consumable the inventory already holds is reported as a restore with
					// no new purchase.
					Purchase premiumMarblesCheck = inventory.getPurchase(ITEM_SKU);

					Log.d(TAG, "BEFORE " + printPayLoad(premiumMarblesCheck));

					mIsPremiumPaidModules = (premiumMarblesCheck != null && verifyDeveloperPayload(premiumMarblesCheck));

					Log.d(TAG, "User is " + (mIsPremiumPaidModules ? "PREMIUM" : "NOT PREMIUM"));
					Log.d(TAG, "Received purchased detailed is SKU " + ITEM_SKU);
					if (!mIsPremiumPaidModules) {
						launchPurchaseFlow();
					} else {
						Log.d(TAG, "calling success restore " + ITEM_SKU);
						success("restore");
					}
				}
			}
		}
	};

	/**
	 * Builds one concatenated string of every purchase field for logging; a null purchase gives an
	 * empty string.
	 */
	public String printPayLoad(Purchase info) {
		String payLoad = "";
		if (info != null) {
			payLoad = "purchase.getItemType" + info.getItemType() +
					"purchase.mOrderId" + info.getOrderId() +
					"purchase.getPackageName" + info.getPackageName() +
					"purchase.getSku" + info.getSku() +
					"purchase.getPurchaseTime" + info.getPurchaseTime() +
					"purchase.getPurchaseState" + info.getPurchaseState() +
					"purchase.getDeveloperPayload" + info.getDeveloperPayload() +
					"purchase.getToken" + info.getToken() +
					"purchase.getOriginalJson" + info.getOriginalJson() +
					"purchase.getSignature" + info.getSignature();
		}
		return payLoad;
	}

	/**
	 * The one-second delay clears isFirstTime on the main thread just before the purchase UI
	 * opens, so later failures in both listeners lead to fail.
	 */
	public void launchPurchaseFlow() {

		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				isFirstTime = false;
				Log.d(TAG, "start launchPurchaseFlow");
				// launch the purchase UI flow.
				// We will be notified of completion
				// via mPurchaseFinishedListener
				mHelper.launchPurchaseFlow(TestActivity.this, ITEM_SKU, RC_REQUEST, mPurchaseFinishedListener);
			}
		}, 1000);

	}

	/**
	 * Failure or a rejected payload ends in fail. A matching SKU then either goes to consumeAsync,
	 * whose listener reports the result, or succeeds at once.
	 */
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			// if we were disposed of in the meantime, quit.
			if (mHelper == null) {
				return;
			}

			if (result.isFailure() && !isFirstTime) {
				complain("Your Purchase Failed. " + result);
				Log.e(TAG, "line no 212 Purchase Failed.");
				Log.d(TAG, "AFTER " + printPayLoad(purchase));
				fail("PurchaseFinishedListener");
				return;
			}
			else if (purchase != null) {
				if (!verifyDeveloperPayload(purchase)) {
					Log.e(TAG, "Error purchasing. Authenticity verification failed.");
					Log.e(TAG, "line no 219 Purchase Failed.");
					Log.d(TAG, "AFTER " + printPayLoad(purchase));
					fail("PurchaseFinishedListener");
					return;
				}
			}

			// A purchase whose SKU differs from ITEM_SKU reaches neither success nor fail.
			if (purchase.getSku().equals(ITEM_SKU)) {
				if (isConsumable) {
					mIsPremiumPaidModules = true;
					try {
						mHelper.consumeAsync(purchase, mConsumeFinishedListener);
						Log.d(TAG, "AFTER " + printPayLoad(purchase));
					} catch (Exception e) {
						complain("Error consuming gas. Another async operation in progress.");
						Log.e("Error", e.toString());
					}
				} else {
					Log.e(TAG, "Purchase Success.");
					mIsPremiumPaidModules = true;
					Log.d(TAG, "AFTER " + printPayLoad(purchase));
					success("PurchaseFinishedListener");
				}
			}
		}
	};

	/**
	 * Sends the final result for consumable purchases: success when consumption succeeded, fail
	 * otherwise.
	 */
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			if (result.isSuccess()) {
				Log.e(TAG, "Consume Purchase Success.");
				Log.e(TAG, "AFTER" + printPayLoad(purchase));
				Log.d(TAG, "In-app Billing " + result.isSuccess());
				success("ConsumeFinishedListener");
			} else {
				Log.d(TAG, "In-app handle error");
				Log.e(TAG, "AFTER" + printPayLoad(purchase));
				Log.e(TAG, "line no 264 Purchase Failed.");
				fail("ConsumeFinishedListener");
			}
		}
	};

	boolean verifyDeveloperPayload(Purchase p) {
		p.getDeveloperPayload();

		// The developer payload is not checked; every purchase is accepted.
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Pass on the activity result to the helper for handling
		Log.e(TAG, "on Activity Result called");
		// Only results carrying RC_REQUEST go to mHelper, and super is called only when the helper
		// reports it did not handle them; other request codes are not passed to super.
		if (requestCode == RC_REQUEST && !mHelper.handleActivityResult(requestCode, resultCode, data)) {
			// not handled by the helper, pass it on
			Log.e(TAG, "In side mHelper on Activity Result called");
			super.onActivityResult(requestCode, resultCode, data);
		}

	}

	/**
	 * Shows a dialog with a single OK button that only closes it.
	 */
	void alert(String message) {
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setMessage(message);
		bld.setNeutralButton("OK", null);
		Log.d(TAG, "Showing alert dialog: " + message);
		bld.create().show();
	}

	/**
	 * Only logs, picking the message by whether the result text contains "Item Already Owned";
	 * nothing is shown to the user.
	 */
	void complain(String message) {
		Log.e("marbles", "Error. Try Again..!!" + message);
		if (message.contains("Item Already Owned")) {
			// item already purchased
			Log.e(TAG, "Purchased Already.");
		} else {
			Log.e(TAG, " line no 345 Purchase Failed.");
		}
	}

	/**
	 * finish runs at once, while the InAppTest call is posted for two seconds later on a Handler
	 * bound to the main looper, so it still runs after the activity has closed.
	 */
	public void success(final String fromPoint) {
		Log.e(TAG, "success fromPoint Failed.");
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				InAppTest.success("success");
			}
		}, 2000);

		finish();
	}

	/**
	 * Same pattern as success: close now, and report the outcome to InAppTest two seconds later.
	 */
	public void fail(final String fromPoint) {
		Log.e(TAG, "fail fromPoint Failed.");
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				InAppTest.fail("fail");
			}
		}, 2000);

		finish();
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.e(TAG, "onStart called");

	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.e(TAG, "onResume called");
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.e(TAG, "onPause called");
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.e(TAG, "onStop called");
	}

	// We're being destroyed. It's important to dispose of the helper here!
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.e(TAG, "onDestroy called");
		// Disposing and then nulling mHelper lets the listeners detect, through their null checks,
		// callbacks that arrive after destruction.
		if (mHelper != null) {
			mHelper.dispose();
		}
		mHelper = null;
	}
	
	/**
	 * After four seconds, sends "success" to the success method of the Unity object named
	 * ScriptManager, independent of any billing state.
	 */
	public void testMethod(){
		Log.e("Unity", "Test Method called");
		new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                UnityPlayer.UnitySendMessage("ScriptManager", "success", "success");
            }
        }, 4000);
	}
}
