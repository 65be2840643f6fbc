// Stand-in for the LINE SDK (a sign-in service, not served here): the error of a failed call.
package com.linecorp.linesdk;

import java.io.Serializable;

public class LineApiError implements Serializable {
  private final String message;

  public LineApiError(String message) {
    this.message = message;
  }

  public String getMessage() {
    return message;
  }
}
