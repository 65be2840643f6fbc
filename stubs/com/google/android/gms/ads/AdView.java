// Stand-in for the mobile ads SDK (an ad service, not served here): the banner view. It draws no
// ad; a filled request marks it loaded.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
  private String adUnitId;
  private AdSize adSize;
  private boolean loaded;
  private boolean paused;

  public AdView(Context context) {
    super(context);
  }

  public String getAdUnitId() {
    return adUnitId;
  }

  public void setAdUnitId(String adUnitId) {
    this.adUnitId = adUnitId;
  }

  public AdSize getAdSize() {
    return adSize;
  }

  public void setAdSize(AdSize adSize) {
    this.adSize = adSize;
  }

  public boolean isLoaded() {
    return loaded;
  }

  public boolean isPaused() {
    return paused;
  }

  /**
   * Here it only sets loaded, while the ads SDK fetches an ad and renders it in the view.
   */
  public void loadAd(AdRequest request) {
    AdServer.load(adUnitId, null, new Runnable() {
      @Override public void run() {
        loaded = true;
      }
    });
  }

  public void pause() {
    paused = true;
  }

  public void resume() {
    paused = false;
  }
}
