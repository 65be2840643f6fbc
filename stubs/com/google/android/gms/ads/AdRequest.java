// Stand-in for the mobile ads SDK (an ad service, not served here): an ad request and its builder.
// With no ad server, nothing reads what a request carries.
package com.google.android.gms.ads;

public final class AdRequest {

  private AdRequest() {
  }

  public static final class Builder {
    /**
     * The device id is ignored in this stub, unlike the ads SDK, which serves test ads to a device
     * added here.
     */
    public Builder addTestDevice(String deviceId) {
      return this;
    }

    public AdRequest build() {
      return new AdRequest();
    }
  }
}
