/*
 * Unity-facing activity that hands a billing request to TestActivity and relays outcomes back to
 * Unity. initBill starts TestActivity with the SKU, key and consumable flag as intent extras. The
 * static success and fail methods send onSuccess or onFailed to the Unity object PurchaseBinder,
 * with fromPoint as the message argument.
 */
package com.telsalio.billing.iaplibrary;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class InAppTest extends UnityPlayerActivity {

    static final String TAG = "unity";
    Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e(TAG, "onCreate called");
        activity = this;
    }

    private void initBill(Activity activity, String item_sku, String base64Key, boolean isConsumable) {
        this.activity = activity;
        Intent intent = new Intent(this.activity, TestActivity.class);
        intent.putExtra("item_sku", item_sku);
        intent.putExtra("base64Key", base64Key);
        intent.putExtra("isConsumable", isConsumable);
        // The passed activity starts TestActivity, and the field now refers to it too.
        activity.startActivity(intent);
    }

    public static void success(String fromPoint) {
        Log.e(TAG, " success called.");
        UnityPlayer.UnitySendMessage("PurchaseBinder", "onSuccess", fromPoint);
    }
    public static void fail(String fromPoint) {
        Log.e(TAG, " fail called.");
        UnityPlayer.UnitySendMessage("PurchaseBinder", "onFailed", fromPoint);
    }
}
