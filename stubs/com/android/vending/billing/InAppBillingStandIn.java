// Stand-in for Google Play's in-app billing service (a billing service, not rebuilt). As it comes it
// answers unpaid: it supports in-app items, owns nothing, has no products and refuses every buy as
// cancelled by the user. Only a test's own calls give it products (addProduct) or set it to sell
// with a private key that the test makes (sellWith); then a buy intent stands for a purchase made on
// the purchase screen, whose result (the purchase data signed with that key) purchaseScreenResult
// hands to the test to deliver as the activity result. It owns what it sold, a page of two
// purchases at a time, and consumes an owned purchase.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingStandIn extends IInAppBillingService.Stub {
  static final int OK = 0, USER_CANCELED = 1, BILLING_UNAVAILABLE = 3, ITEM_UNAVAILABLE = 4, ERROR = 6,
      ITEM_ALREADY_OWNED = 7, ITEM_NOT_OWNED = 8;
  static final int PAGE_SIZE = 2;

  private final Context context;
  private final Map<String, String> products = new LinkedHashMap<String, String>();
  /** Owned purchases by token: the sku, the purchase data and its signature. */
  private final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();
  private PrivateKey sellerKey;
  private Intent purchaseScreenResult;

  public InAppBillingStandIn(Context context) {
    this.context = context;
  }

  public void addProduct(String sku, String price, String title, String description) throws JSONException {
    products.put(sku, new JSONObject().put("productId", sku).put("type", "inapp").put("price", price)
        .put("title", title).put("description", description).toString());
  }

  public void sellWith(PrivateKey key) {
    sellerKey = key;
  }

  public Intent purchaseScreenResult() {
    return purchaseScreenResult;
  }

  private static Bundle response(int code) {
    Bundle bundle = new Bundle();
    bundle.putInt("RESPONSE_CODE", code);
    return bundle;
  }

  @Override public int isBillingSupported(int apiVersion, String packageName, String type) {
    // Only inapp at API 3 or above is supported here; the Play service can also report subs as
    // supported.
    return apiVersion >= 3 && "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
  }

  @Override public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
    ArrayList<String> details = new ArrayList<String>();
    for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
      if (products.containsKey(sku)) {
        details.add(products.get(sku));
      }
    }
    Bundle bundle = response(OK);
    bundle.putStringArrayList("DETAILS_LIST", details);
    return bundle;
  }

  @Override public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
    if (sellerKey == null) {
      return response(USER_CANCELED);
    }
    if (!products.containsKey(sku)) {
      return response(ITEM_UNAVAILABLE);
    }
    for (String[] purchase : owned.values()) {
      if (purchase[0].equals(sku)) {
        return response(ITEM_ALREADY_OWNED);
      }
    }
    String token = UUID.randomUUID().toString();
    try {
      String data = new JSONObject().put("orderId", "GPA." + token.substring(0, 8)).put("packageName", packageName)
          .put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
          .put("developerPayload", developerPayload).put("purchaseToken", token).toString();
      Signature signer = Signature.getInstance("SHA1withRSA");
      signer.initSign(sellerKey);
      signer.update(data.getBytes());
      String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
      // The purchase is owned as soon as the buy intent is made, before any screen runs, unlike
      // Play, which records it only when the player completes the purchase on the screen.
      owned.put(token, new String[] {sku, data, signature});
      purchaseScreenResult = new Intent().putExtra("RESPONSE_CODE", OK)
          .putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", signature);
    } catch (JSONException | GeneralSecurityException e) {
      return response(ERROR);
    }
    Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending");
    Bundle bundle = response(OK);
    bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
    return bundle;
  }

  /**
   * The type is ignored, so the same owned items list for any type, unlike Play, which lists subs
   * apart from inapp items. A continuation token here is the index of the next page's first item:
   * with three owned, the first page gives two items and token 2, the next gives one and no token.
   */
  @Override public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
    int start = continuationToken == null ? 0 : Integer.parseInt(continuationToken);
    ArrayList<String> skus = new ArrayList<String>(), data = new ArrayList<String>(), signatures = new ArrayList<String>();
    int index = 0;
    for (String[] purchase : owned.values()) {
      if (index >= start && index < start + PAGE_SIZE) {
        skus.add(purchase[0]);
        data.add(purchase[1]);
        signatures.add(purchase[2]);
      }
      index++;
    }
    Bundle bundle = response(OK);
    bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
    bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
    bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
    if (start + PAGE_SIZE < owned.size()) {
      bundle.putString("INAPP_CONTINUATION_TOKEN", Integer.toString(start + PAGE_SIZE));
    }
    return bundle;
  }

  @Override public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
    return owned.remove(purchaseToken) != null ? OK : ITEM_NOT_OWNED;
  }
}
