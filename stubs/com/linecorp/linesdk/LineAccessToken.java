// Stand-in for the LINE SDK (a sign-in service, not served here): an access token and when it expires.
package com.linecorp.linesdk;

import java.io.Serializable;

/**
 * This class is Serializable here, while the SDK's class is Parcelable.
 */
public class LineAccessToken implements Serializable {
  private final String accessToken;
  private final long expiresInMillis;
  private final long issuedClientTimeMillis;

  public LineAccessToken(String accessToken, long expiresInMillis, long issuedClientTimeMillis) {
    this.accessToken = accessToken;
    this.expiresInMillis = expiresInMillis;
    this.issuedClientTimeMillis = issuedClientTimeMillis;
  }

  public String getAccessToken() {
    return accessToken;
  }

  public long getEstimatedExpirationTimeMillis() {
    return issuedClientTimeMillis + expiresInMillis;
  }
}
