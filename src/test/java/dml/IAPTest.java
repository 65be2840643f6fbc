/*
 * Runs the IAP calls against InAppBillingStandIn and checks the Unity messages they send: setup
 * without a billing service, the ready and refresh messages, purchases that are refused, sold,
 * forged and consumed, and callbacks after unbind. Each test resets IAP's static state first; one
 * RSA key pair is made on first use and kept in a static field, its public key is passed to bind,
 * and sellWith gives the store the private key to sign purchases.
 */
package dml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.InAppBillingStandIn;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class IAPTest extends GameTest {
  static KeyPair keys;
  String publicKey;
  InAppBillingStandIn store;

  @Before
  public void freshShop() throws Exception {
    IAP.helper = null;
    IAP.inventory = null;
    IAP.pendingSkus.clear();
    if (keys == null) {
      KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
      generator.initialize(1024);
      keys = generator.generateKeyPair();
    }
    // X.509-encoded public key in base64, the form IabHelper.verifyPurchase decodes.
    publicKey = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
  }

  void openShop() throws Exception {
    store = installPlayStore(activity);
    store.addProduct("gem", "$1.00", "Gem", "A gem");
    store.addProduct("coin", "$0.50", "Coin", "A coin");
    // Products are added before bind so the inventory query after setup is expected to fetch their
    // details.
    IAP.bindAdd("gem");
    IAP.bindAdd("coin");
    IAP.bind(publicKey, "Shop");
    idle();
  }

  String last() {
    List<String> messages = messages();
    return messages.get(messages.size() - 1);
  }

  @Test
  public void bindWithoutBillingServiceIsNotAvailable() {
    IAP.bind(publicKey, "Shop");
    idle();
    assertEquals(List.of("Shop.IapReady: not available"), messages());
  }

  @Test
  public void bindReportsReadyOwnedPurchasesAndDetails() throws Exception {
    openShop();
    assertEquals(List.of("Shop.IapReady: ok", "Shop.IapRefresh: []"), messages());
    assertTrue(IAP.hasProductDetails("coin"));
    assertEquals("$1.00", IAP.getProductDetails("gem").getPrice());
    assertEquals("A coin", IAP.getProductDetails("coin").getDescription());

    // A second bind is expected to be ignored, sending no further messages.
    IAP.bind(publicKey, "Other");
    idle();
    assertEquals(2, messages().size());
  }

  @Test
  public void purchaseIsRefusedUnpaidThenSoldVerifiedAndConsumed() throws Exception {
    openShop();
    // Before sellWith the store refuses the sale, so this purchase is expected to fail.
    IAP.purchase("gem");
    idle();
    assertTrue(last(), last().startsWith("Shop.IapPurchaseFailed: "));
    assertFalse(IAP.isPurchased("gem"));

    store.sellWith(keys.getPrivate());
    IAP.purchase("gem");
    // The coin purchase starts while the gem's flow holds IabHelper's single operation slot, so it
    // fails with IabAsyncInProgressException.
    IAP.purchase("coin");
    idle();
    assertEquals("one operation at a time", "Shop.IapPurchaseFailed: {\"productId\":\"coin\",\"error\":\"IabAsyncInProgressException\"}", last());
    Intent gem = store.purchaseScreenResult();
    activity.onActivityResult(1001, Activity.RESULT_OK, gem);
    assertTrue(last(), last().startsWith("Shop.IapPurchased: "));
    JSONObject bought = new JSONObject(last().substring("Shop.IapPurchased: ".length()));
    assertEquals("gem", bought.getString("productId"));
    assertEquals(gem.getStringExtra("INAPP_DATA_SIGNATURE"), bought.getString("signature"));
    assertEquals(IAP.getPurchaseDetails("gem").getToken(), bought.getString("token"));
    assertTrue(IAP.isPurchased("gem"));

    IAP.purchase("coin");
    idle();
    // Putting the gem's signature on the coin's data must fail verification, so no coin purchase
    // is recorded.
    Intent forged = store.purchaseScreenResult().putExtra("INAPP_DATA_SIGNATURE", gem.getStringExtra("INAPP_DATA_SIGNATURE"));
    activity.onActivityResult(1001, Activity.RESULT_OK, forged);
    assertTrue(last(), last().startsWith("Shop.IapPurchaseFailed: {\"productId\":\"coin\""));
    assertFalse(IAP.isPurchased("coin"));

    IAP.consume("gem");
    idle();
    assertTrue(last(), last().startsWith("Shop.IapConsumed: {\"productId\":\"gem\""));
    // coin was never bought, so consuming it is expected to fail with just the product id.
    IAP.consume("coin");
    idle();
    assertEquals("Shop.IapConsumeFailed: coin", last());
  }

  @Test
  public void consumeFailsAndPurchaseIsKeptWithoutAnInventory() throws Exception {
    openShop();
    IAP.inventory = null; // as after a failed inventory query
    // Without an inventory the consume fails before any idle.
    IAP.consume("gem");
    assertEquals("Shop.IapConsumeFailed: gem", last());

    store.sellWith(keys.getPrivate());
    // A purchase is still expected to be recorded as owned when there is no inventory.
    IAP.purchase("gem");
    idle();
    activity.onActivityResult(1001, Activity.RESULT_OK, store.purchaseScreenResult());
    assertTrue(last(), last().startsWith("Shop.IapPurchased: {\"productId\":\"gem\""));
    assertTrue(IAP.isPurchased("gem"));
  }

  @Test
  public void unbindDropsLateCallbacksAndAllowsBindingAgain() throws Exception {
    store = installPlayStore(activity);
    IAP.bind(publicKey, "Shop");
    // Unbinding before the looper runs is expected to drop the pending setup result, so nothing is
    // sent.
    IAP.unbind();
    idle();
    assertEquals(List.of(), messages());

    // Binding again after unbind is expected to go through setup and refresh from the start.
    IAP.bind(publicKey, "Shop");
    idle();
    assertEquals(List.of("Shop.IapReady: ok", "Shop.IapRefresh: []"), messages());
  }
}
