// Working replacement for the analytics SDK (its implementation is not served here): a tracker
// adds its own fields and tracking id to each hit and hands it to dispatch.
package com.google.android.gms.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

public class Tracker {
  private final GoogleAnalytics analytics;
  private final Map<String, String> fields = new LinkedHashMap<String, String>();

  Tracker(GoogleAnalytics analytics, String trackingId) {
    this.analytics = analytics;
    fields.put("&v", "1");
    fields.put("&tid", trackingId);
  }

  public void set(String key, String value) {
    if (value == null) {
      fields.remove(key);
    } else {
      fields.put(key, value);
    }
  }

  public void enableAdvertisingIdCollection(boolean enabled) {
    fields.put("&ate", enabled ? "1" : "0");
  }

  public void send(Map<String, String> params) {
    // No client id is added to the hit here, while the SDK adds one to every hit it sends.
    Map<String, String> hit = new LinkedHashMap<String, String>(fields);
    hit.putAll(params);
    analytics.queue(hit);
  }
}
