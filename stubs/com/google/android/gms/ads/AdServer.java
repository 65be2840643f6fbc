// Stand-in for the mobile ads SDK (an ad service, not served here): in place of the ad server, an
// ad unit id of the form ca-app-pub-<digits>/<digits> is filled and any other fails with
// ERROR_CODE_INVALID_REQUEST; the answer reaches the listener on the main thread.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

final class AdServer {
  static final int ERROR_CODE_INVALID_REQUEST = 1;

  private AdServer() {
  }

  static void load(String adUnitId, final AdListener listener, final Runnable onFilled) {
    if (adUnitId == null) {
      throw new IllegalStateException("The ad unit ID must be set before loadAd is called.");
    }
    // Here fill depends only on the id's form; in the ads SDK the ad server decides.
    final boolean filled = adUnitId.matches("ca-app-pub-\\d+/\\d+");
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override public void run() {
        if (filled) {
          onFilled.run();
        }
        if (listener == null) {
          return;
        }
        if (filled) {
          listener.onAdLoaded();
        } else {
          listener.onAdFailedToLoad(ERROR_CODE_INVALID_REQUEST);
        }
      }
    });
  }
}
