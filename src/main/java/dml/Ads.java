/*
 * A static bridge that lets the Unity side set up and show one banner and one interstitial through
 * Google Mobile Ads. The setters only store values in static fields. showBanner reads them when it
 * first builds the AdView, so the id and size must be set before that call. Later showBanner and
 * hideBanner calls only toggle visibility and pause or resume. The interstitial is created and
 * loaded by preloadInterstitial and shown only once loaded. Each close reloads it and notifies the
 * Unity object "DML_ADS". All view work is posted to the UI thread.
 */
package dml;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.unity3d.player.UnityPlayer;

public class Ads {
  static String testDevice;
  static String bannerId;
  /**
   * Read only when the banner is created, so a later setBannerSize has no effect on a banner that
   * already exists.
   */
  static AdSize bannerSize = AdSize.BANNER;
  /**
   * Values 0-2 place the banner at the top, 3 and up at the bottom; the value modulo 3 picks
   * centre, left or right.
   */
  static int bannerPosition = 0;
  static String interstitialId = null;

  static AdView banner;
  static InterstitialAd interstitial = null;
  /**
   * Set only by the listener's onAdLoaded and cleared on close or before a new load, so a true
   * value means a ready ad.
   */
  static boolean interstitialLoaded = false;

  static AdRequest buildAdRequest() {
    AdRequest.Builder builder = new AdRequest.Builder();

    if (testDevice != null) {
      builder.addTestDevice(testDevice);
    }

    return builder.build();
  }

  static void updateBannerLayout() {
    UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        FrameLayout.LayoutParams bannerLayout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // Example: position 4 gives BOTTOM, and 4 % 3 = 1 adds LEFT, so bottom-left. A negative
        // value such as -1 gives TOP, and -1 % 3 = -1 falls to the default branch, so top-centre.
        int gravity = (bannerPosition < 3 ? Gravity.TOP : Gravity.BOTTOM);
        switch (bannerPosition % 3) {
          default:
            gravity |= Gravity.CENTER_HORIZONTAL;
            break;
          case 1:
            gravity |= Gravity.LEFT;
            break;
          case 2:
            gravity |= Gravity.RIGHT;
            break;
        }

        bannerLayout.gravity = gravity;
        banner.setLayoutParams(bannerLayout);
      }
    });
  }

  public static void hideBanner() {
    UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (banner == null) {
		  return;
		}

        banner.setVisibility(View.GONE);
        banner.pause();
      }
    });
  }

  public static void preloadInterstitial() {
    final Activity activity = UnityPlayer.currentActivity;
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // Only one interstitial instance is kept; while it exists, whether loading or loaded,
        // another preload does nothing.
        if (interstitial != null) {
		  return;
		}

        interstitial = new InterstitialAd(activity);
        interstitial.setAdUnitId(interstitialId);
        interstitial.setAdListener(new AdListener() {
          @Override
          public void onAdClosed() {
            // After a close the same instance loads a fresh ad, so showInterstitial returns false
            // until onAdLoaded fires again.
            interstitialLoaded = false;
            try {
              interstitial.loadAd(buildAdRequest());
            }
            catch (Throwable ignored) {
            }
            UnityPlayer.UnitySendMessage("DML_ADS", "OnInterstitialClosed", "");
          }

          @Override
          public void onAdFailedToLoad(int errorCode) {
            // Dropping the instance lets the next preloadInterstitial or showInterstitial build a
            // new one instead of waiting on a failed one.
            interstitial = null;
          }

          @Override
          public void onAdLoaded() {
            interstitialLoaded = true;
          }

        });
        interstitialLoaded = false;
        try {
          interstitial.loadAd(buildAdRequest());
        }
        catch (Throwable ignored) {
          // As after a failed load: the next preload builds a new one.
          interstitial = null;
        }
      }
    });
  }

  public static void setBannerId(String id) {
    bannerId = id;
  }

  public static void setBannerPos(int position) {
    bannerPosition = position;

    // With no banner yet, the position is only stored; showBanner applies it through
    // updateBannerLayout when it creates the view.
    if (banner == null) {
	  return;
	}

    updateBannerLayout();
  }

  public static void setBannerSize(int size) {
    bannerSize = (size == 2 || size == 3 ? AdSize.SMART_BANNER : AdSize.BANNER);
  }

  public static void setInterstitialId(String id) {
    interstitialId = id;
  }

  public static void setTestDevice(String deviceId) {
    testDevice = deviceId;
  }

  public static void showBanner() {
    final Activity activity = UnityPlayer.currentActivity;
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (banner == null) {
          banner = new AdView(activity);
          banner.setBackgroundColor(Color.TRANSPARENT);
          banner.setAdUnitId(bannerId);
          banner.setAdSize(bannerSize);
          // The view is first added with default params; updateBannerLayout posts a second
          // runnable that runs after this one and replaces them with the positioned layout.
          activity.addContentView(banner, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
          updateBannerLayout();

          try {
            banner.loadAd(buildAdRequest());
          }
          catch (Throwable ignored) {
          }
        }
        else {
          banner.setVisibility(View.VISIBLE);
          banner.resume();
        }
      }
    });
  }

  public static boolean showInterstitial() {
    // With no instance, a load is started and the caller gets false; it is expected to call again
    // later.
    if (interstitial == null) {
      preloadInterstitial();
      return false;
    }

    if (!interstitialLoaded) {
	  return false;
	}

    // The call returns true before the posted show actually runs on the UI thread.
    UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        interstitial.show();
      }
    });

    return true;
  }
}
