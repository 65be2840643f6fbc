// Working replacement for the analytics SDK (its implementation is not served here): one instance a
// process, which makes trackers and dispatches their hits. Dispatch logs each hit as one line of
// Measurement Protocol parameters under the tag "GAv4" in place of the network. With a local
// dispatch period of N > 0 seconds, hits wait and go out together N seconds after the first; with
// none set, each goes out at once.
package com.google.android.gms.analytics;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class GoogleAnalytics {
  private static GoogleAnalytics instance;

  private final Handler handler = new Handler(Looper.getMainLooper());
  private final List<Map<String, String>> pending = new ArrayList<Map<String, String>>();
  /**
   * The period starts at 0, so until setLocalDispatchPeriod is called every hit is logged at once,
   * while the SDK itself holds hits and sends them on a 30-minute period by default.
   */
  private int dispatchPeriod;

  private final Runnable dispatcher = new Runnable() {
    @Override public void run() {
      dispatchLocalHits();
    }
  };

  private GoogleAnalytics() {
  }

  public static synchronized GoogleAnalytics getInstance(Context context) {
    if (instance == null) {
      instance = new GoogleAnalytics();
    }
    return instance;
  }

  public Tracker newTracker(String trackingId) {
    return new Tracker(this, trackingId);
  }

  public synchronized void setLocalDispatchPeriod(int seconds) {
    dispatchPeriod = seconds;
  }

  synchronized void queue(Map<String, String> hit) {
    pending.add(hit);
    if (dispatchPeriod <= 0) {
      dispatchLocalHits();
    } else if (pending.size() == 1) {
      handler.postDelayed(dispatcher, dispatchPeriod * 1000L);
    }
  }

  public synchronized void dispatchLocalHits() {
    handler.removeCallbacks(dispatcher);
    for (Map<String, String> hit : pending) {
      Uri.Builder payload = new Uri.Builder();
      for (Map.Entry<String, String> field : hit.entrySet()) {
        payload.appendQueryParameter(field.getKey().substring(1), field.getValue());
      }
      Log.i("GAv4", payload.build().getEncodedQuery());
    }
    pending.clear();
  }
}
