/*
 * isSuccess compares with BILLING_RESPONSE_RESULT_OK alone, so any non-zero code, from the service
 * or the helper, is a failure, and isFailure is simply its negation.
 */
package dml.iab;

/**
 * The outcome of a billing operation: a billing response code (0 is success, negative codes are
 * the helper's own) and a message.
 */
public class IabResult {
  int response;
  String message;

  public IabResult(int response, String message) {
    this.response = response;
    this.message = message;
  }

  public int getResponse() {
    return response;
  }

  public String getMessage() {
    return message;
  }

  public boolean isSuccess() {
    return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
  }

  public boolean isFailure() {
    return !isSuccess();
  }
}
