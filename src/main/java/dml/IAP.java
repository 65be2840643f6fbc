/*
 * Connects an IabHelper billing session to a Unity object, whose name bind stores. bind creates
 * the helper and starts setup. When setup succeeds it queries the inventory, asking for details of
 * any SKUs added earlier through bindAdd. bind also routes activity results for request code 1001
 * back to the helper, and purchase launches its flow with that same code. The listeners report
 * each outcome to Unity as a message. The shared inventory they update is read by the query
 * methods while holding its monitor. unbind disposes the helper and nulls it, so callbacks that
 * arrive later see a null helper and are dropped.
 */
package dml;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import dml.iab.IabHelper;
import dml.iab.IabResult;
import dml.iab.Inventory;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IAP {
  static String unityObject;

  static IabHelper helper;

  /**
   * Must be filled through bindAdd before setup finishes to be included in the details query; the
   * list is never cleared and duplicates are kept.
   */
  static ArrayList<String> pendingSkus = new ArrayList<String>();

  static Inventory inventory;

  static IabHelper.OnInventoryFinishedListener inventoryListener = new IabHelper.OnInventoryFinishedListener() {
    @Override
    public void onQueryInventoryFinished(IabResult result, Inventory inv) {
      // A null helper means unbind ran while the query was in flight, so the result is ignored.
      if (helper == null) {
        return;
      }

      if (!result.isSuccess()) {
        UnityPlayer.UnitySendMessage(unityObject, "IapReady", "failed");
        Log.e("IAP", result.getMessage().toString());
        return;
      }

      // The whole inventory object is replaced, so purchases added earlier by purchaseListener are
      // superseded by the query's view.
      inventory = inv;

      UnityPlayer.UnitySendMessage(unityObject, "IapReady", "ok");

      // IapRefresh receives a JSON array with one purchaseToJson object per owned purchase.
      List<Purchase> l = inventory.getAllPurchases();
      JSONArray array = new JSONArray();
      for (Purchase p : l) {
        array.put(purchaseToJson(p));
      }
      UnityPlayer.UnitySendMessage(unityObject, "IapRefresh", array.toString());
    }
  };
   
  static IabHelper.OnPurchaseFinishedListener purchaseListener = new IabHelper.OnPurchaseFinishedListener() {
    @Override
    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
      if (helper == null) return;
      if (result.isFailure()) {
        JSONObject o = new JSONObject();
        try {
          // On failure the purchase can be null, in which case an empty productId is reported with
          // the helper's message.
          o.put("productId", purchase != null ? purchase.getSku() : "");
          o.put("error", result.getMessage());
        } catch (JSONException e) {
        }
        UnityPlayer.UnitySendMessage(unityObject, "IapPurchaseFailed", o.toString());
      }
      else {
        // With no inventory yet (its query failed or has not returned), the purchase starts one.
        if (inventory == null) {
          inventory = new Inventory();
        }
        synchronized (inventory) {
          inventory.addPurchase(purchase);
        }
        UnityPlayer.UnitySendMessage(unityObject, "IapPurchased", purchaseToJsonString(purchase));
      }
    }
  };

   static IabHelper.OnConsumeFinishedListener consumeListener = new IabHelper.OnConsumeFinishedListener() {
     @Override
     public void onConsumeFinished(Purchase purchase, IabResult result) {
       // Failure reports only the SKU string, while success sends the full purchase JSON.
       if (result.isFailure()) {
         UnityPlayer.UnitySendMessage(unityObject, "IapConsumeFailed", purchase != null ? purchase.getSku() : "");
       }
       else {
         UnityPlayer.UnitySendMessage(unityObject, "IapConsumed", purchaseToJsonString(purchase));
       }
     }
   };

  static String purchaseToJsonString(Purchase purchase) {
    JSONObject o = purchaseToJson(purchase);

    // Turns a failed conversion into an empty string so Unity still receives a message.
    return o == null ? "" : o.toString();
  }

  static JSONObject purchaseToJson(Purchase p) {
    try {
      JSONObject o = new JSONObject();

      o.put("productId", p.getSku());
      o.put("transactionId", p.getOrderId());
      o.put("token", p.getToken());
      // The original purchase JSON is stored as a string value, not as a nested object, next to
      // its signature.
      o.put("transaction", p.getOriginalJson());
      o.put("signature", p.getSignature());

      return o;
    }
    catch (Exception e) {
      return null;
    }
  }

  public static void bind(String publicKey, String sender) {
    // While a helper exists, later calls are ignored, so the first call's key and sender remain in
    // effect until unbind.
    if (helper != null) {
      return;
    }

    unityObject = sender;
    helper = new IabHelper(UnityPlayer.currentActivity, publicKey);

    helper.startSetup(new IabHelper.OnSetupFinishedListener() {
      @Override
      public void onSetupFinished(IabResult result) {
        if (helper == null) {
          return;
        }

        if (!result.isSuccess()) {
          // response code 3: billing unavailable
          UnityPlayer.UnitySendMessage(unityObject, "IapReady", result.getResponse() == 3 ? "not available" : "failed");
          Log.e("IAP", result.getMessage().toString());
          return;
        }

        try {
          if (!pendingSkus.isEmpty()) {
            // Passes the SKUs collected by bindAdd so their details are included; without any, a
            // plain inventory query is made.
            helper.queryInventoryWithDetailsAsync(true, pendingSkus, null, inventoryListener);
          }
          else {
            helper.queryInventoryAsync(inventoryListener);
          }
        }
        catch (IabHelper.IabAsyncInProgressException e) {
          // Only logged: in this case no IapReady message is sent.
          Log.e("IAP", "IabAsyncInProgressException");
        }
      }
    });

    OverrideActivity activity = (OverrideActivity) UnityPlayer.currentActivity;

    if (activity != null) {
      // Request code 1001 matches the code used by purchase, so the purchase flow's result returns
      // to the helper here.
      activity.registerActivityResultListener(1001, new OverrideActivity.ActivityResultListener() {
        @Override
        public void handleActivityResult(int requestCode, int resultCode, Intent data) {
          if (helper == null) {
            return;
          }

          helper.handleActivityResult(requestCode, resultCode, data);
        }
      });
    }
  }

  public static void bindAdd(String sku) {
    pendingSkus.add(sku);
  }

  public static void consume(final String productId) {
    UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        Purchase purchase = null;

        // With no inventory (its query failed or has not returned), there is nothing to consume.
        if (inventory != null) {
          synchronized (inventory) {
            purchase = inventory.getPurchase(productId);
          }
        }

        // An unknown product or an unloaded inventory reports IapConsumeFailed with the requested
        // id.
        if (purchase == null) {
          UnityPlayer.UnitySendMessage(unityObject, "IapConsumeFailed", productId);
          return;
        }

        try {
          helper.consumeAsync(purchase, consumeListener);
        }
        catch (IabHelper.IabAsyncInProgressException e) {
          UnityPlayer.UnitySendMessage(unityObject, "IapConsumeFailed", productId);
        }
      }
    });
  }

  public static SkuDetails getProductDetails(String productId) {
    if (inventory == null) {
      return null;
    }

    synchronized (inventory) {
      return inventory.getSkuDetails(productId);
    }
  }

  public static Purchase getPurchaseDetails(String productId) {
    if (inventory == null) {
      return null;
    }

    synchronized (inventory) {
      return inventory.getPurchase(productId);
    }
  }

  public static boolean hasProductDetails(String productId) {
    if (inventory == null) {
      return false;
    }

    synchronized (inventory) {
      return inventory.hasDetails(productId);
    }
  }

  public static boolean hasPurchaseDetails(String productId) {
    if (inventory == null) {
      return false;
    }

    synchronized (inventory) {
      return inventory.hasPurchase(productId);
    }
  }

  /**
   * Gives the same answer as hasPurchaseDetails.
   */
  public static boolean isPurchased(String productId) {
    if (inventory == null) {
      return false;
    }

    synchronized (inventory) {
      return inventory.hasPurchase(productId);
    }
  }

  public static void purchase(final String productId) {
    final Activity activity = UnityPlayer.currentActivity;

    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        try {
          // The result arrives later through the 1001 activity result route set up in bind, then
          // reaches purchaseListener.
          helper.launchPurchaseFlow(activity, productId, 1001, purchaseListener);
        }
        catch (IabHelper.IabAsyncInProgressException e) {
          JSONObject o = new JSONObject();
          try {
            o.put("productId", productId);
            o.put("error", "IabAsyncInProgressException");
          } catch (JSONException e1) {
          }
          UnityPlayer.UnitySendMessage(unityObject, "IapPurchaseFailed", o.toString());
        }
      }
    });
  }

  public static void unbind() {
    if (helper == null) {
      return;
    }

    try {
      // Even if dispose throws, helper is still cleared below, so pending callbacks are ignored.
      helper.dispose();
    }
    catch (IabHelper.IabAsyncInProgressException e) {
      Log.e("IAP", "IabAsyncInProgressException");
    }

    helper = null;
  }
}
