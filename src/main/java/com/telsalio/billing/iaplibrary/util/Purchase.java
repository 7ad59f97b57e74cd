/*
 * Parses one purchase's JSON into fields once, at construction. It keeps the original text and the
 * signature alongside, so they can be verified or passed on unchanged.
 */
package com.telsalio.billing.iaplibrary.util;

import org.json.JSONException;
import org.json.JSONObject;

/** One purchase, read from the purchase JSON that the billing service returns with its signature. */
public class Purchase {
    String mItemType;
    String mOrderId;
    String mPackageName;
    String mSku;
    long mPurchaseTime;
    int mPurchaseState;
    String mDeveloperPayload;
    String mToken;
    String mOriginalJson;
    String mSignature;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        // Only invalid JSON throws; the opt getters below turn a missing key into "" for strings
        // and 0 for numbers, so a purchase without purchaseToken has an empty token.
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mItemType = itemType;
        mOrderId = o.optString("orderId");
        mPackageName = o.optString("packageName");
        mSku = o.optString("productId");
        mPurchaseTime = o.optLong("purchaseTime");
        mPurchaseState = o.optInt("purchaseState");
        mDeveloperPayload = o.optString("developerPayload");
        mToken = o.optString("purchaseToken");
        // Kept verbatim because the signature covers this exact text.
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
    }

    public String getItemType() { return mItemType; }
    public String getOrderId() { return mOrderId; }
    public String getPackageName() { return mPackageName; }
    public String getSku() { return mSku; }
    public long getPurchaseTime() { return mPurchaseTime; }
    public int getPurchaseState() { return mPurchaseState; }
    public String getDeveloperPayload() { return mDeveloperPayload; }
    public String getToken() { return mToken; }
    public String getOriginalJson() { return mOriginalJson; }
    public String getSignature() { return mSignature; }
}
