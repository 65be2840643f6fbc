// Stand-in for the LINE SDK (a sign-in service, not served here): a user's profile.
package com.linecorp.linesdk;

import android.net.Uri;

import java.io.Serializable;

/**
 * Holds a user profile; its picture link is kept as text, reparsed per read.
 */
public class LineProfile implements Serializable {
  private final String userId;
  private final String displayName;
  private final String pictureUrl;
  private final String statusMessage;

  public LineProfile(String userId, String displayName, Uri pictureUrl, String statusMessage) {
    this.userId = userId;
    this.displayName = displayName;
    this.pictureUrl = pictureUrl == null ? null : pictureUrl.toString();
    this.statusMessage = statusMessage;
  }

  public String getUserId() {
    return userId;
  }

  public String getDisplayName() {
    return displayName;
  }

  public Uri getPictureUrl() {
    return pictureUrl == null ? null : Uri.parse(pictureUrl);
  }

  public String getStatusMessage() {
    return statusMessage;
  }
}
