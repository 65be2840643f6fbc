/*
 * Drives the Ads banner and interstitial calls in the launched activity and checks the AdView
 * children of the content view, their visibility and pause state, and the messages sent to Unity.
 * Each test nulls the static ad first so it starts without one, and idles the main looper after
 * each call so queued work runs before the assertions.
 */
package dml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class AdsTest extends GameTest {

  /**
   * Collects only direct children of the content view, so counting them shows whether a second
   * show added another banner.
   */
  List<AdView> banners() {
    ViewGroup content = activity.findViewById(android.R.id.content);
    List<AdView> banners = new ArrayList<>();
    for (int i = 0; i < content.getChildCount(); i++) {
      if (content.getChildAt(i) instanceof AdView) {
        banners.add((AdView) content.getChildAt(i));
      }
    }
    return banners;
  }

  @Test
  public void bannerIsPlacedHiddenShownAgainAndMoved() {
    Ads.banner = null;
    Ads.setBannerId("ca-app-pub-1/2");
    // Size 2 and position 4 are expected below to give SMART_BANNER and bottom-left gravity.
    Ads.setBannerSize(2);
    Ads.setBannerPos(4);
    Ads.showBanner();
    idle();

    AdView banner = banners().get(0);
    assertEquals(1, banners().size());
    assertEquals("ca-app-pub-1/2", banner.getAdUnitId());
    assertSame(AdSize.SMART_BANNER, banner.getAdSize());
    assertEquals(Gravity.BOTTOM | Gravity.LEFT, ((FrameLayout.LayoutParams) banner.getLayoutParams()).gravity);
    assertTrue(banner.isLoaded());

    Ads.hideBanner();
    idle();
    assertEquals(View.GONE, banner.getVisibility());
    assertTrue(banner.isPaused());

    // Showing again is expected to reuse the same AdView, visible and unpaused, rather than add a
    // new one.
    Ads.showBanner();
    idle();
    assertEquals(View.VISIBLE, banner.getVisibility());
    assertFalse(banner.isPaused());
    assertEquals(1, banners().size());

    // Position 2 is expected to move the existing banner to top-right.
    Ads.setBannerPos(2);
    idle();
    assertEquals(Gravity.TOP | Gravity.RIGHT, ((FrameLayout.LayoutParams) banner.getLayoutParams()).gravity);
  }

  @Test
  public void interstitialPreloadsShowsClosesAndReloads() {
    Ads.interstitial = null;
    Ads.setInterstitialId("ca-app-pub-1/3");
    // The first show has nothing loaded and returns false, but starts a load that the idle
    // completes.
    assertFalse(Ads.showInterstitial());
    idle();
    assertTrue(Ads.interstitialLoaded);

    // Showing a loaded ad is expected to send OnInterstitialClosed and load the next ad in the
    // same idle.
    assertTrue(Ads.showInterstitial());
    idle();
    assertEquals(1, Ads.interstitial.getShownCount());
    assertTrue(messages().contains("DML_ADS.OnInterstitialClosed: "));
    assertTrue("the next ad loads", Ads.interstitialLoaded);
  }

  @Test
  public void failedInterstitialLoadClearsTheAd() {
    Ads.interstitial = null;
    // A bad id makes the load fail, which is expected to drop the interstitial; each later show
    // tries a fresh load.
    Ads.setInterstitialId("bad-id");
    assertFalse(Ads.showInterstitial());
    idle();
    assertNull(Ads.interstitial);
    assertFalse(Ads.showInterstitial());
    idle();
    assertNull("a new preload was made and failed again", Ads.interstitial);
  }
}
