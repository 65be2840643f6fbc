// Stand-in for the LINE SDK (a sign-in service, not served here): builds the API client of a channel.
package com.linecorp.linesdk.api;

import android.content.Context;

public class LineApiClientBuilder {
  /**
   * Both arguments are ignored here, unlike in the SDK's builder.
   */
  public LineApiClientBuilder(Context context, String channelId) {
  }

  public LineApiClient build() {
    return new LineApiClient();
  }
}
