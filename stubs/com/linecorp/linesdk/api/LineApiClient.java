// Stand-in for the LINE SDK (a sign-in service, not served here): with no LINE server, the client keeps the one signed-in
// session in memory, as the SDK keeps its stored token. A login result starts it, logout ends it.
package com.linecorp.linesdk.api;

import com.linecorp.linesdk.LineAccessToken;
import com.linecorp.linesdk.LineApiResponse;
import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.LineCredential;
import com.linecorp.linesdk.LineProfile;

import java.util.UUID;

/**
 * This is a class here, while in the SDK LineApiClient is an interface.
 */
public class LineApiClient {
  static final long TOKEN_LIFETIME_MILLIS = 30L * 24 * 60 * 60 * 1000;

  private static LineAccessToken token;
  private static LineProfile profile;

  LineApiClient() {
  }

  /** Starts the session that a successful login gives. */
  public static synchronized void startSession(LineCredential credential, LineProfile lineProfile) {
    token = credential.getAccessToken();
    profile = lineProfile;
  }

  private static <T> LineApiResponse<T> noSession() {
    return LineApiResponse.createAsError(LineApiResponseCode.INTERNAL_ERROR);
  }

  public LineApiResponse<LineAccessToken> getCurrentAccessToken() {
    synchronized (LineApiClient.class) {
      return token == null ? LineApiClient.<LineAccessToken>noSession() : LineApiResponse.createAsSuccess(token);
    }
  }

  public LineApiResponse<LineAccessToken> refreshAccessToken() {
    synchronized (LineApiClient.class) {
      if (token == null) {
        return noSession();
      }
      // The new token is a random UUID with a fixed lifetime of 30 days, while the SDK gets a
      // fresh token and its lifetime from the LINE server.
      token = new LineAccessToken(UUID.randomUUID().toString(), TOKEN_LIFETIME_MILLIS, System.currentTimeMillis());
      return LineApiResponse.createAsSuccess(token);
    }
  }

  public LineApiResponse<LineProfile> getProfile() {
    synchronized (LineApiClient.class) {
      return token == null ? LineApiClient.<LineProfile>noSession() : LineApiResponse.createAsSuccess(profile);
    }
  }

  public LineApiResponse<?> logout() {
    synchronized (LineApiClient.class) {
      if (token == null) {
        return noSession();
      }
      token = null;
      profile = null;
      return LineApiResponse.createAsSuccess(null);
    }
  }
}
