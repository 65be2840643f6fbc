// Stand-in for the LINE SDK (a sign-in service, not served here): the result of the login screen, which an activity result
// carries back under the extra LineLoginApi.EXTRA_LOGIN_RESULT.
package com.linecorp.linesdk.auth;

import com.linecorp.linesdk.LineApiError;
import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.LineCredential;
import com.linecorp.linesdk.LineProfile;

import java.io.Serializable;

public class LineLoginResult implements Serializable {
  private final LineApiResponseCode responseCode;
  private final LineProfile lineProfile;
  private final LineCredential lineCredential;
  private final LineApiError errorData;

  public LineLoginResult(LineApiResponseCode responseCode, LineProfile lineProfile, LineCredential lineCredential, LineApiError errorData) {
    this.responseCode = responseCode;
    this.lineProfile = lineProfile;
    this.lineCredential = lineCredential;
    this.errorData = errorData;
  }

  public LineApiResponseCode getResponseCode() {
    return responseCode;
  }

  public LineProfile getLineProfile() {
    return lineProfile;
  }

  public LineCredential getLineCredential() {
    return lineCredential;
  }

  public LineApiError getErrorData() {
    return errorData;
  }
}
