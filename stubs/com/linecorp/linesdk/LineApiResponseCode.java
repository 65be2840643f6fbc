// Stand-in for the LINE SDK (a sign-in service, not served here): the outcome of a call or a login.
package com.linecorp.linesdk;

public enum LineApiResponseCode {
  SUCCESS, CANCEL, AUTHENTICATION_AGENT_ERROR, SERVER_ERROR, NETWORK_ERROR, INTERNAL_ERROR
}
