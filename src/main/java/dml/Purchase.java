/*
 * Parses one purchase's data JSON into its product id, order id and purchase token, and keeps the
 * received JSON and its signature beside them; after construction the getters only read these
 * fields.
 */
package dml;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An in-app purchase as Google Play reports it: the purchase data JSON and its signature.
 */
public class Purchase {
  String sku;
  String orderId;
  String token;
  String originalJson;
  String signature;

  /**
   * optString gives an empty string for a missing key, so only JSON that cannot be parsed throws
   * here.
   */
  public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
    JSONObject o = new JSONObject(jsonPurchaseInfo);
    this.sku = o.optString("productId");
    this.orderId = o.optString("orderId");
    this.token = o.optString("purchaseToken");
    this.originalJson = jsonPurchaseInfo;
    this.signature = signature;
  }

  public String getSku() {
    return sku;
  }

  public String getOrderId() {
    return orderId;
  }

  public String getToken() {
    return token;
  }

  public String getOriginalJson() {
    return originalJson;
  }

  public String getSignature() {
    return signature;
  }
}
