// Stand-in for the LINE SDK (a sign-in service, not served here): the answer of an API call.
package com.linecorp.linesdk;

public class LineApiResponse<R> {
  private final LineApiResponseCode responseCode;
  private final R responseData;

  private LineApiResponse(LineApiResponseCode responseCode, R responseData) {
    this.responseCode = responseCode;
    this.responseData = responseData;
  }

  public static <T> LineApiResponse<T> createAsSuccess(T responseData) {
    return new LineApiResponse<T>(LineApiResponseCode.SUCCESS, responseData);
  }

  /**
   * An error response here carries only its code, while the SDK's error responses also hold a
   * LineApiError, read with getErrorData.
   */
  public static <T> LineApiResponse<T> createAsError(LineApiResponseCode responseCode) {
    return new LineApiResponse<T>(responseCode, null);
  }

  public boolean isSuccess() {
    return responseCode == LineApiResponseCode.SUCCESS;
  }

  public boolean isNetworkError() {
    return responseCode == LineApiResponseCode.NETWORK_ERROR;
  }

  public boolean isServerError() {
    return responseCode == LineApiResponseCode.SERVER_ERROR;
  }

  public R getResponseData() {
    return responseData;
  }
}
