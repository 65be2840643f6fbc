// Stand-in for the mobile ads SDK (an ad service, not served here): a full-screen ad. Showing a
// loaded ad counts it as shown and reports it closed at once, as if the player closed it.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {
  private String adUnitId;
  private AdListener listener;
  private boolean loaded;
  private int shown;

  public InterstitialAd(Context context) {
  }

  public void setAdUnitId(String adUnitId) {
    this.adUnitId = adUnitId;
  }

  public void setAdListener(AdListener listener) {
    this.listener = listener;
  }

  public int getShownCount() {
    return shown;
  }

  public void loadAd(AdRequest request) {
    AdServer.load(adUnitId, listener, new Runnable() {
      @Override public void run() {
        loaded = true;
      }
    });
  }

  public void show() {
    if (!loaded) {
      return;
    }
    loaded = false;
    shown++;
    if (listener != null) {
      // Closed is reported at once; the ads SDK shows a full-screen ad and reports closed when the
      // player dismisses it.
      listener.onAdClosed();
    }
  }
}
