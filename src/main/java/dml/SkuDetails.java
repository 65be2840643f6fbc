/*
 * Parses a product's details JSON into its id, price, title and description; the price stays the
 * string the JSON carries, such as "$1.00".
 */
package dml;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details as Google Play reports them in its details JSON.
 */
public class SkuDetails {
  String sku;
  String price;
  String title;
  String description;

  /**
   * A missing key reads as an empty string; only unparseable JSON throws JSONException.
   */
  public SkuDetails(String json) throws JSONException {
    JSONObject o = new JSONObject(json);
    this.sku = o.optString("productId");
    this.price = o.optString("price");
    this.title = o.optString("title");
    this.description = o.optString("description");
  }

  public String getSku() {
    return sku;
  }

  public String getPrice() {
    return price;
  }

  public String getTitle() {
    return title;
  }

  public String getDescription() {
    return description;
  }
}
