// Stand-in for the LINE SDK (a sign-in service, not served here): the login screen's intent, and reading its result.
package com.linecorp.linesdk.auth;

import android.content.Context;
import android.content.Intent;

import com.linecorp.linesdk.LineApiError;
import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.api.LineApiClient;

public class LineLoginApi {
  public static final String ACTION_LOGIN = "com.linecorp.linesdk.auth.LOGIN";
  public static final String EXTRA_CHANNEL_ID = "channel_id";
  public static final String EXTRA_LOGIN_RESULT = "login_result";

  private LineLoginApi() {
  }

  public static Intent getLoginIntent(Context context, String channelId) {
    // The intent only names an action and the app's package, while the SDK's intent opens the
    // SDK's own login screen.
    return new Intent(ACTION_LOGIN).setPackage(context.getPackageName()).putExtra(EXTRA_CHANNEL_ID, channelId);
  }

  /** A successful result also starts the session that the API client serves. */
  public static LineLoginResult getLoginResultFromIntent(Intent intent) {
    LineLoginResult result = intent == null ? null : (LineLoginResult) intent.getSerializableExtra(EXTRA_LOGIN_RESULT);
    if (result == null) {
      return new LineLoginResult(LineApiResponseCode.INTERNAL_ERROR, null, null, new LineApiError("The login result is missing."));
    }
    if (result.getResponseCode() == LineApiResponseCode.SUCCESS && result.getLineCredential() != null) {
      LineApiClient.startSession(result.getLineCredential(), result.getLineProfile());
    }
    return result;
  }
}
