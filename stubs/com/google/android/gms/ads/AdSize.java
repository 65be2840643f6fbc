// Stand-in for the mobile ads SDK (an ad service, not served here): the banner sizes that dml.Ads uses.
package com.google.android.gms.ads;

public final class AdSize {
  public static final AdSize BANNER = new AdSize("320x50");
  public static final AdSize SMART_BANNER = new AdSize("smart_banner");

  private final String name;

  private AdSize(String name) {
    this.name = name;
  }

  @Override public String toString() {
    return name;
  }
}
