/*
 * Wraps Google Analytics for the Unity side. The GoogleAnalytics singleton is fetched lazily. The
 * first tracker created becomes the one whose hits report uncaught exceptions.
 * trackUncaughtExceptions either installs that reporter at once or defers it until newTracker
 * creates the first tracker. The send methods build one hit each from their arguments. An empty
 * string, or a zero event value, is treated as "not given" and left off the hit, so callers cannot
 * send an empty label or a zero value.
 */
package dml;

import android.app.Activity;

import com.google.android.gms.analytics.ExceptionReporter;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.unity3d.player.UnityPlayer;

public class GA {
  static GoogleAnalytics analytics;
  static Tracker tracker;
  /**
   * The reporter chains to the handler that was the default before it, so uncaught exceptions
   * still reach the previous handler after being reported.
   */
  static Thread.UncaughtExceptionHandler defaultHandler, reporter;
  /**
   * Records a request made before any tracker existed; newTracker acts on it once the first
   * tracker is created.
   */
  static boolean trackUncaught;

  static GoogleAnalytics getAnalytics() {
    if (analytics == null) {
      analytics = GoogleAnalytics.getInstance(UnityPlayer.currentActivity);
    }

    return analytics;
  }

  public static void installUncaughtExceptionReporter() {
    // Installed at most once; repeated calls leave the existing chain untouched.
    if (reporter != null) {
      return;
    }

    Activity activity = UnityPlayer.currentActivity;
    defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    reporter = new ExceptionReporter(tracker, defaultHandler, activity);
    Thread.setDefaultUncaughtExceptionHandler(reporter);
    // The deferred request has now been honoured, so newTracker will not install again.
    trackUncaught = false;
  }

  public static Tracker newTracker(String id) {
    Tracker t = getAnalytics().newTracker(id);

    // Only the first tracker is kept; later trackers are returned to the caller but never used for
    // exception reporting.
    if (tracker == null) {
      tracker = t;
      if (trackUncaught) {
		  installUncaughtExceptionReporter();
	  }
    }

    return t;
  }

  public static void sendEcommerce(Tracker tracker, String transactionId, String affiliation, String productId, String productName, double revenue, String currencyCode, String category) {
    // Revenue is used both as the transaction revenue and as the price of a single item with
    // quantity 1, with tax and shipping fixed at zero.
    HitBuilders.TransactionBuilder transaction = new HitBuilders.TransactionBuilder()
        .setTransactionId(transactionId)
        .setAffiliation(affiliation)
        .setRevenue(revenue)
        .setTax(0.0)
        .setShipping(0.0)
        .setCurrencyCode(currencyCode);

    HitBuilders.ItemBuilder item = new HitBuilders.ItemBuilder()
        .setTransactionId(transactionId)
        .setSku(productId)
        .setName(productName)
        .setPrice(revenue)
        .setQuantity(1)
        .setCurrencyCode(currencyCode);

    if (category.length() != 0) {
      item.setCategory(category);
	}

    tracker.send(transaction.build());
    tracker.send(item.build());
  }

  public static void sendEvent(Tracker tracker, String category, String action, String label, long value) {
    HitBuilders.EventBuilder e = new HitBuilders.EventBuilder();
    e.setCategory(category);
    e.setAction(action);

    if (label.length() != 0) {
	  e.setLabel(label);
	}

    // A value of 0 is omitted, so a real zero value cannot be distinguished from "no value".
    if (value != 0) {
	  e.setValue(value);
	}

    tracker.send(e.build());
  }

  public static void sendException(Tracker tracker, String description, boolean fatal) {
    tracker.send(new HitBuilders.ExceptionBuilder()
        .setDescription(description)
        .setFatal(fatal)
        .build());
  }

  public static void sendScreenView(Tracker tracker) {
    // The hit carries no fields of its own, so a screen name must already be set on the tracker,
    // for example through set.
    tracker.send(new HitBuilders.ScreenViewBuilder().build());
  }

  public static void sendSocialInteraction(Tracker tracker, String network, String action, String target) {
    tracker.send(new HitBuilders.SocialBuilder()
        .setNetwork(network)
        .setAction(action)
        .setTarget(target)
        .build());
  }

  public static void sendTiming(Tracker tracker, String category, long value, String name, String label) {
    HitBuilders.TimingBuilder t = new HitBuilders.TimingBuilder()
        .setCategory(category)
        .setValue(value);

    if (name.length() != 0) {
	  t.setVariable(name);
	}

    if (label.length() != 0) {
	  t.setLabel(label);
	}

    tracker.send(t.build());
  }

  public static void set(Tracker tracker, String key, String value) {
    // An empty value is passed as null rather than as an empty string.
    tracker.set(key, value.length() == 0 ? null : value);
  }

  public static void setAdvertisingIdCollection(Tracker tracker, boolean enabled) {
    tracker.enableAdvertisingIdCollection(enabled);
  }

  public static void setDispatchInterval(double seconds) {
    // Fractional seconds are truncated, so 2.9 becomes a 2-second dispatch period.
    getAnalytics().setLocalDispatchPeriod((int) seconds);
  }

  public static void trackUncaughtExceptions() {
    if (tracker == null) {
      trackUncaught = true;
    }
    else {
      installUncaughtExceptionReporter();
    }
  }
}
