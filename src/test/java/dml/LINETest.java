/*
 * Tests the LINE login wrapper by handing the activity a made-up login-screen result and checking
 * the messages it reports and the profile and token it keeps. Each test begins from setup with
 * channel id 1234 and no session. Setup restores a stored session in two stages: right after setup
 * the profile is still null, and it is filled only after idle(). How near its end the token is
 * decides whether setup keeps it: a token with 30 days left is kept, one with 6 days left comes
 * back changed.
 */
package dml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.linecorp.linesdk.LineAccessToken;
import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.LineCredential;
import com.linecorp.linesdk.LineProfile;
import com.linecorp.linesdk.auth.LineLoginApi;
import com.linecorp.linesdk.auth.LineLoginResult;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class LINETest extends GameTest {
  /**
   * Milliseconds in a day (24 × 60 × 60 × 1000), used to give test tokens their lifetimes.
   */
  static final long DAY = 86400000L;

  @Before
  public void startWithoutSession() {
    LINE.setup("Line", "1234");
    // Logging out clears any session an earlier test left, so every test begins signed out; idle()
    // lets the logout finish before the test runs.
    LINE.logout();
    idle();
  }

  /** The login screen's answer, delivered as the activity result under 1002. */
  void loginScreenAnswers(LineApiResponseCode code, long tokenLifetime) {
    // The profile is always U1/Ann and the token is issued now, so tokenLifetime alone sets how
    // close the token is to its end.
    LineLoginResult result = new LineLoginResult(code,
        new LineProfile("U1", "Ann", Uri.parse("https://example.com/ann.png"), "hi"),
        new LineCredential(new LineAccessToken("token1", tokenLifetime, System.currentTimeMillis())), null);
    // The result comes back under request code 1002 with RESULT_OK even for CANCEL; the outcome is
    // the response code inside the result.
    activity.onActivityResult(1002, Activity.RESULT_OK, new Intent().putExtra(LineLoginApi.EXTRA_LOGIN_RESULT, result));
  }

  @Test
  public void setupWithNoSession() {
    // A setup that finds no session still reports completion, with an empty argument.
    assertTrue(messages().contains("Line.OnLineSetupCompleted: "));
    assertFalse(LINE.isLogin());
    assertTrue(LINE.isSupport());
  }

  @Test
  public void loginSucceedsOrIsCancelledOrFails() {
    LINE.login();
    Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals("1234", started.getStringExtra(LineLoginApi.EXTRA_CHANNEL_ID));

    loginScreenAnswers(LineApiResponseCode.SUCCESS, 30 * DAY);
    assertTrue(messages().contains("Line.OnLineLoginCompleted: ok"));
    assertEquals("U1", LINE.getUserId());
    assertEquals("Ann", LINE.getDisplayName());
    assertEquals("hi", LINE.getStatusMessage());
    assertEquals("https://example.com/ann.png", LINE.getPictureUrl());
    assertEquals("token1", LINE.getAccessToken());

    // A CANCEL from the screen becomes a completion message that names the cancel, not an error
    // message.
    loginScreenAnswers(LineApiResponseCode.CANCEL, 0);
    assertTrue(messages().contains("Line.OnLineLoginCompleted: LINE Login Canceled by user"));

    // A cancelled activity with no data gives two messages in this order: an error, then a
    // completion with undefined error.
    activity.onActivityResult(1002, Activity.RESULT_CANCELED, null);
    List<String> messages = messages();
    assertTrue(messages.get(messages.size() - 2).startsWith("Line.OnLineLoginError: "));
    assertEquals("Line.OnLineLoginCompleted: undefined error", messages.get(messages.size() - 1));
  }

  @Test
  public void setupRestoresTheSessionAndRefreshesATokenNearItsEnd() {
    loginScreenAnswers(LineApiResponseCode.SUCCESS, 30 * DAY);
    LINE.setup("Line", "1234");
    assertNull("profile not yet fetched", LINE.getUserId());
    idle();
    assertEquals("U1", LINE.getUserId());
    assertEquals("token1", LINE.getAccessToken());

    // With only 6 days left, setup returns a token other than token1; the 30-day token above was
    // kept unchanged.
    loginScreenAnswers(LineApiResponseCode.SUCCESS, 6 * DAY);
    LINE.setup("Line", "1234");
    idle();
    assertEquals("U1", LINE.getUserId());
    assertNotEquals("token1", LINE.getAccessToken());
  }

  @Test
  public void logoutEndsTheSessionOnce() {
    loginScreenAnswers(LineApiResponseCode.SUCCESS, 30 * DAY);
    LINE.logout();
    idle();
    assertTrue(messages().contains("Line.OnLineLogoutCompleted: ok"));
    assertFalse(LINE.isLogin());

    // A second logout with no session left makes error the latest message.
    LINE.logout();
    idle();
    assertEquals("Line.OnLineLogoutCompleted: error", messages().get(messages().size() - 1));
  }
}
