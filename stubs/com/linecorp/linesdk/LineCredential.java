// Stand-in for the LINE SDK (a sign-in service, not served here): what a login grants.
package com.linecorp.linesdk;

import java.io.Serializable;

public class LineCredential implements Serializable {
  private final LineAccessToken accessToken;

  public LineCredential(LineAccessToken accessToken) {
    this.accessToken = accessToken;
  }

  public LineAccessToken getAccessToken() {
    return accessToken;
  }
}
