/*
 * Binds the Play billing service, then runs inventory queries, purchases and consumptions of
 * in-app items against it, checking each purchase's signature with the app's RSA public key.
 * startSetup must have reported success before the other calls do anything; until then they answer
 * their listener with IABHELPER_NOT_SET_UP. Queries and consumptions run in an AsyncTask and
 * report from onPostExecute, while a purchase spans launchPurchaseFlow and a later
 * handleActivityResult. The asyncOperation field, guarded by the helper's monitor, lets only one
 * of these run at a time, and dispose refuses while one is running.
 */
package dml.iab;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import dml.Purchase;
import dml.SkuDetails;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Talks to Google Play's in-app billing service (API version 3) for in-app items. One asynchronous
 * operation runs at a time; listeners hear back on the UI thread. Every purchase is checked against
 * its signature with the app's public key.
 */
public class IabHelper {
  /**
   * Codes from the billing service; any other code the service returns is passed on unchanged
   * inside the IabResult.
   */
  public static final int BILLING_RESPONSE_RESULT_OK = 0;
  public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

  // The helper's own result codes.
  public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
  public static final int IABHELPER_BAD_RESPONSE = -1002;
  public static final int IABHELPER_VERIFICATION_FAILED = -1003;
  public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
  public static final int IABHELPER_USER_CANCELLED = -1005;
  public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
  public static final int IABHELPER_MISSING_TOKEN = -1007;
  /**
   * Returned through notSetUp whenever a public operation is called before setup succeeded or
   * after dispose.
   */
  public static final int IABHELPER_NOT_SET_UP = -1008;

  /**
   * Sent with every service call; isBillingSupported must accept this version for setup to
   * succeed.
   */
  static final int API_VERSION = 3;
  /**
   * The only item type this helper checks, queries, buys or consumes; subscriptions are never
   * requested.
   */
  static final String ITEM_TYPE_INAPP = "inapp";
  /** The service answers the details of at most 20 SKUs a request. */
  static final int SKU_DETAILS_BATCH = 20;

  /**
   * Each listener hears once per accepted request: at once on the calling thread when setup is
   * missing or a purchase cannot start, otherwise from onPostExecute or, for purchases, from
   * handleActivityResult.
   */
  public interface OnSetupFinishedListener { void onSetupFinished(IabResult result); }
  public interface OnInventoryFinishedListener { void onQueryInventoryFinished(IabResult result, Inventory inv); }
  public interface OnPurchaseFinishedListener { void onIabPurchaseFinished(IabResult result, Purchase info); }
  public interface OnConsumeFinishedListener { void onConsumeFinished(Purchase purchase, IabResult result); }

  /**
   * Thrown by flagStartAsync and dispose when an operation already holds the slot; the rejected
   * call then reports nothing to its listener.
   */
  public static class IabAsyncInProgressException extends Exception {
    public IabAsyncInProgressException(String message) {
      super(message);
    }
  }

  Context context;
  String publicKey;
  /**
   * Set when the service connects; cleared when it disconnects and by dispose.
   */
  IInAppBillingService service;
  ServiceConnection serviceConnection;
  /**
   * True only after isBillingSupported answered OK; every public operation checks it first.
   */
  boolean setupDone;
  /**
   * Once set, a late connection and any pending AsyncTask result are dropped without calling their
   * listeners.
   */
  boolean disposed;
  /** The running asynchronous operation, or null. */
  String asyncOperation;
  /**
   * Remembered so handleActivityResult can tell the purchase screen's result from other activity
   * results.
   */
  int purchaseRequestCode;
  /**
   * Non-null only while a purchase flow waits for its result; handleActivityResult takes and
   * clears it so the result is delivered once.
   */
  OnPurchaseFinishedListener purchaseListener;

  public IabHelper(Context context, String base64PublicKey) {
    this.context = context;
    this.publicKey = base64PublicKey;
  }

  /**
   * The listener hears once: at once when no service resolves or binding fails, or from
   * onServiceConnected after isBillingSupported answers.
   */
  public void startSetup(final OnSetupFinishedListener listener) {
    Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
    // Pinning the package means only the Play Store's service can match this bind intent.
    intent.setPackage("com.android.vending");

    serviceConnection = new ServiceConnection() {
      @Override
      public void onServiceDisconnected(ComponentName name) {
        service = null;
      }

      @Override
      public void onServiceConnected(ComponentName name, IBinder binder) {
        // A connection that arrives after dispose neither sets the service nor calls the listener.
        if (disposed) {
          return;
        }

        service = IInAppBillingService.Stub.asInterface(binder);
        int response;
        try {
          // A null interface counts as billing unavailable, and a RemoteException becomes
          // IABHELPER_REMOTE_EXCEPTION; both leave setupDone false below.
          response = service == null ? BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE
              : service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
        }
        catch (RemoteException e) {
          response = IABHELPER_REMOTE_EXCEPTION;
        }

        // Any code other than OK leaves setupDone false, so every later operation answers
        // notSetUp.
        setupDone = response == BILLING_RESPONSE_RESULT_OK;
        listener.onSetupFinished(new IabResult(response, setupDone ? "Setup successful." : "In-app billing is not supported."));
      }
    };

    // Checking queryIntentServices first avoids binding on a device without the service; with no
    // match, or when bindService returns false, the connection is dropped and the listener hears
    // BILLING_UNAVAILABLE before this method returns.
    List<?> services = context.getPackageManager().queryIntentServices(intent, 0);
    if (services == null || services.isEmpty() || !context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
      serviceConnection = null;
      listener.onSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
    }
  }

  /**
   * Refuses while an operation holds the slot, so an open purchase flow must first end through
   * handleActivityResult. Afterwards setupDone is false, so every call answers notSetUp, and
   * pending AsyncTask results skip their listeners because disposed is set.
   */
  public void dispose() throws IabAsyncInProgressException {
    synchronized (this) {
      if (asyncOperation != null) {
        throw new IabAsyncInProgressException("Can't dispose because an async operation (" + asyncOperation + ") is in progress.");
      }
    }

    // serviceConnection is null when binding failed or dispose already ran, and then there is
    // nothing to unbind.
    if (serviceConnection != null) {
      context.unbindService(serviceConnection);
    }

    disposed = true;
    setupDone = false;
    service = null;
    serviceConnection = null;
    purchaseListener = null;
  }

  /**
   * Synchronized with flagEndAsync and dispose's check so two callers cannot both claim the single
   * slot; the operation name only feeds the exception messages.
   */
  synchronized void flagStartAsync(String operation) throws IabAsyncInProgressException {
    if (asyncOperation != null) {
      throw new IabAsyncInProgressException("Can't start async operation (" + operation + ") because another async operation (" + asyncOperation + ") is in progress.");
    }

    asyncOperation = operation;
  }

  /**
   * Called from onPostExecute, from handleActivityResult, or when launchPurchaseFlow fails before
   * the screen opens; it never checks which operation held the slot.
   */
  synchronized void flagEndAsync() {
    asyncOperation = null;
  }

  static IabResult notSetUp() {
    return new IabResult(IABHELPER_NOT_SET_UP, "In-app billing is not set up.");
  }

  /** A missing response code means OK; the service may send it as an int or a long. */
  static int getResponseCode(Bundle bundle) {
    // Example: an Integer 0 or a Long 0L both give 0, a null bundle or absent key gives OK, and a
    // String value gives IABHELPER_BAD_RESPONSE (-1002).
    Object o = bundle == null ? null : bundle.get("RESPONSE_CODE");
    return o instanceof Number ? ((Number) o).intValue() : (o == null ? BILLING_RESPONSE_RESULT_OK : IABHELPER_BAD_RESPONSE);
  }

  /** RSA with SHA1withRSA; the public key is X.509 in base64. Any malformed input fails. */
  static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
    try {
      // A key or signature that is not valid base64, or a key that is not an X.509 RSA key, raises
      // an exception that the catch turns into false.
      PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
      Signature verifier = Signature.getInstance("SHA1withRSA");
      verifier.initVerify(key);
      // The signature covers the purchase JSON exactly as received, so any change to the string,
      // even in whitespace, makes verify return false.
      verifier.update(signedData.getBytes());
      return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
    }
    catch (Exception e) {
      return false;
    }
  }

  /**
   * Fetches owned purchases only; no product details are requested.
   */
  public void queryInventoryAsync(OnInventoryFinishedListener listener) throws IabAsyncInProgressException {
    queryInventoryWithDetailsAsync(false, null, null, listener);
  }

  /**
   * Subscriptions are not queried; subsSkus is accepted for the callers' sake.
   */
  public void queryInventoryWithDetailsAsync(final boolean querySkuDetails, final List<String> itemSkus, List<String> subsSkus, final OnInventoryFinishedListener listener) throws IabAsyncInProgressException {
    if (!setupDone) {
      listener.onQueryInventoryFinished(notSetUp(), null);
      return;
    }

    flagStartAsync("refresh inventory");
    // Filled in the background and handed over only when the overall result is success; on failure
    // the listener gets null.
    final Inventory inv = new Inventory();
    new AsyncTask<Void, Void, IabResult>() {
      @Override
      protected IabResult doInBackground(Void... params) {
        try {
          IabResult result = queryPurchases(inv);
          // Details are fetched only after purchases came back without error, and only when asked
          // for with a non-null SKU list; an empty list makes no service call.
          if (result == null && querySkuDetails && itemSkus != null) {
            result = querySkuDetails(inv, itemSkus);
          }
          // Both helpers return null on success, so null here means every step succeeded.
          return result != null ? result : new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
        }
        catch (RemoteException e) {
          return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
        }
        catch (JSONException e) {
          return new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
        }
      }

      @Override
      protected void onPostExecute(IabResult result) {
        // The slot is freed even after dispose, so a disposed helper is not left blocked.
        flagEndAsync();
        if (!disposed) {
          listener.onQueryInventoryFinished(result, result.isSuccess() ? inv : null);
        }
      }
    }.execute();
  }

  /** Fetches every owned in-app purchase, page by page; null when all went well. */
  IabResult queryPurchases(Inventory inv) throws RemoteException, JSONException {
    // A null token asks the service for the first page.
    String continuationToken = null;
    do {
      Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, continuationToken);
      int response = getResponseCode(owned);
      if (response != BILLING_RESPONSE_RESULT_OK) {
        return new IabResult(response, "Error refreshing inventory (querying owned items).");
      }

      ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
      ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
      // Data and signatures pair up by index, so missing lists or lists of unequal length fail the
      // whole query.
      if (data == null || signatures == null || data.size() != signatures.size()) {
        return new IabResult(IABHELPER_BAD_RESPONSE, "Bad response from the billing service while querying owned items.");
      }

      for (int i = 0; i < data.size(); i++) {
        // A purchase whose signature does not verify is left out of the inventory.
        if (verifyPurchase(publicKey, data.get(i), signatures.get(i))) {
          inv.addPurchase(new Purchase(data.get(i), signatures.get(i)));
        }
        else {
          Log.w("IabHelper", "Purchase signature verification failed; the purchase is not added.");
        }
      }

      // An absent or empty continuation token ends the loop; three pages mean three getPurchases
      // calls, the last returning no token.
      continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
    } while (continuationToken != null && continuationToken.length() != 0);

    return null;
  }

  /** Fetches the details of the given SKUs; null when all went well. */
  IabResult querySkuDetails(Inventory inv, List<String> skus) throws RemoteException, JSONException {
    for (int start = 0; start < skus.size(); start += SKU_DETAILS_BATCH) {
      Bundle query = new Bundle();
      // The sublist is copied because putStringArrayList takes an ArrayList; Math.min keeps the
      // last batch inside the list.
      query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus.subList(start, Math.min(skus.size(), start + SKU_DETAILS_BATCH))));
      Bundle details = service.getSkuDetails(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, query);
      ArrayList<String> list = details == null ? null : details.getStringArrayList("DETAILS_LIST");
      // A missing DETAILS_LIST is always an error: a non-OK code passes through, an OK or absent
      // code becomes IABHELPER_BAD_RESPONSE, and details from earlier batches stay in an inventory
      // the caller then discards.
      if (list == null) {
        int response = getResponseCode(details);
        return new IabResult(response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_BAD_RESPONSE, "Error refreshing inventory (querying prices of items).");
      }

      for (String json : list) {
        inv.addSkuDetails(new SkuDetails(json));
      }
    }

    return null;
  }

  /**
   * Claims the slot and keeps it while the purchase screen is open; handleActivityResult frees it.
   * On any failure before the screen opens, the slot and listener are cleared and the listener
   * hears the failure before this method returns.
   */
  public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnPurchaseFinishedListener listener) throws IabAsyncInProgressException {
    if (!setupDone) {
      listener.onIabPurchaseFinished(notSetUp(), null);
      return;
    }

    flagStartAsync("launchPurchaseFlow");
    IabResult failure;
    try {
      // The last argument, the developer payload, is always empty.
      Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_INAPP, "");
      int response = getResponseCode(buyIntentBundle);
      if (response == BILLING_RESPONSE_RESULT_OK) {
        PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
        // Stored before the screen starts so handleActivityResult can match the result when it
        // arrives.
        purchaseRequestCode = requestCode;
        purchaseListener = listener;
        // The outcome comes back through the activity's onActivityResult, which has to pass it to
        // handleActivityResult to finish the flow.
        activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        return;
      }

      failure = new IabResult(response, "Unable to buy item.");
    }
    catch (IntentSender.SendIntentException e) {
      failure = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
    }
    catch (RemoteException e) {
      failure = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow.");
    }

    flagEndAsync();
    purchaseListener = null;
    listener.onIabPurchaseFinished(failure, null);
  }

  /**
   * Reads the purchase screen's result; returns false when the request code is not the purchase
   * flow's.
   */
  public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
    // purchaseRequestCode keeps its last value after a flow ends, so the null-listener check is
    // what stops a repeated request code from being handled twice.
    if (requestCode != purchaseRequestCode || purchaseListener == null) {
      return false;
    }

    // Taking the listener and freeing the slot before any callback lets the callback start a new
    // operation, and a second delivery of the same result returns false.
    OnPurchaseFinishedListener listener = purchaseListener;
    purchaseListener = null;
    flagEndAsync();

    if (data == null) {
      listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result."), null);
      return true;
    }

    // A missing RESPONSE_CODE extra counts as OK, so RESULT_OK without a code goes on to check the
    // data and signature.
    int response = getResponseCode(data.getExtras());
    String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
    String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");

    // RESULT_OK with code OK checks data, parsing and signature; RESULT_OK with another code
    // passes that code on; RESULT_CANCELED gives IABHELPER_USER_CANCELLED; any other result code
    // gives IABHELPER_UNKNOWN_PURCHASE_RESPONSE.
    if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
      if (purchaseData == null || signature == null) {
        listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "IAB returned null purchase data or signature."), null);
        return true;
      }

      Purchase purchase;
      try {
        // Parsed before verifying so a verification failure can still name the SKU and hand the
        // purchase to the listener.
        purchase = new Purchase(purchaseData, signature);
      }
      catch (JSONException e) {
        listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
        return true;
      }

      if (!verifyPurchase(publicKey, purchaseData, signature)) {
        listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.getSku()), purchase);
        return true;
      }

      listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
    }
    else if (resultCode == Activity.RESULT_OK) {
      listener.onIabPurchaseFinished(new IabResult(response, "Problem purchasing item."), null);
    }
    else if (resultCode == Activity.RESULT_CANCELED) {
      listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
    }
    else {
      listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
    }

    return true;
  }

  /**
   * The token check and the service call both run in doInBackground; a purchase with an empty or
   * null token fails with IABHELPER_MISSING_TOKEN without contacting the service, and any service
   * code is passed on in the result.
   */
  public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
    if (!setupDone) {
      listener.onConsumeFinished(purchase, notSetUp());
      return;
    }

    flagStartAsync("consume");
    new AsyncTask<Void, Void, IabResult>() {
      @Override
      protected IabResult doInBackground(Void... params) {
        String token = purchase.getToken();
        if (token == null || token.length() == 0) {
          return new IabResult(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + purchase.getSku());
        }

        try {
          int response = service.consumePurchase(API_VERSION, context.getPackageName(), token);
          return new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK ? "Successful consume of sku " : "Error consuming sku ") + purchase.getSku());
        }
        catch (RemoteException e) {
          return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming sku " + purchase.getSku());
        }
      }

      @Override
      protected void onPostExecute(IabResult result) {
        flagEndAsync();
        if (!disposed) {
          listener.onConsumeFinished(purchase, result);
        }
      }
    }.execute();
  }
}
