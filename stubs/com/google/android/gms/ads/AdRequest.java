// Stand-in for the mobile ads SDK (an ad service, not served here): an ad request and its builder.
package com.google.android.gms.ads;

import java.util.HashSet;
import java.util.Set;

public final class AdRequest {
  final Set<String> testDevices;

  private AdRequest(Set<String> testDevices) {
    this.testDevices = testDevices;
  }

  public static final class Builder {
    private final Set<String> testDevices = new HashSet<String>();

    public Builder addTestDevice(String deviceId) {
      testDevices.add(deviceId);
      return this;
    }

    public AdRequest build() {
      return new AdRequest(testDevices);
    }
  }
}
