/*
 * Holds the purchases and product details gathered by an inventory query, each keyed by SKU in a
 * HashMap, so a second entry with the same SKU replaces the first and lookups of an unknown SKU
 * return null.
 */
package dml.iab;

import dml.Purchase;
import dml.SkuDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Owned purchases and product details, by SKU.
 */
public class Inventory {
  Map<String, SkuDetails> skuMap = new HashMap<String, SkuDetails>();
  Map<String, Purchase> purchaseMap = new HashMap<String, Purchase>();

  public List<Purchase> getAllPurchases() {
    // Returns a new list of the values in no fixed order; changing the list leaves the inventory
    // alone.
    return new ArrayList<Purchase>(purchaseMap.values());
  }

  public void addPurchase(Purchase p) {
    purchaseMap.put(p.getSku(), p);
  }

  /**
   * Package-private, so only code in dml.iab adds product details.
   */
  void addSkuDetails(SkuDetails d) {
    skuMap.put(d.getSku(), d);
  }

  public Purchase getPurchase(String sku) {
    return purchaseMap.get(sku);
  }

  public SkuDetails getSkuDetails(String sku) {
    return skuMap.get(sku);
  }

  public boolean hasDetails(String sku) {
    return skuMap.containsKey(sku);
  }

  public boolean hasPurchase(String sku) {
    return purchaseMap.containsKey(sku);
  }
}
