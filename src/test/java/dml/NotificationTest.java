/*
 * Drives local and remote notifications through Robolectric's alarm and notification shadows.
 * LocalNotification.schedule sets an elapsed-realtime alarm, and the alarm's PendingIntent carries
 * the JSON payload to LocalNotificationReceiver. fire sends that PendingIntent as the device would
 * and reads back the notification posted under nid. With LocalNotificationReceiver.running false,
 * the receiver posts a notification. Otherwise the payload goes to the game, but as a message only
 * once setup has named the receiving object. The receiver statics are cleared before each test so
 * that no object name or pending payload carries over.
 */
package dml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

public class NotificationTest extends GameTest {
  AlarmManager alarms;

  @Before
  public void noReceiverYet() {
    LocalNotification.unityObject = null;
    LocalNotification.pendingNotifications = null;
    RemoteNotification.unityObjectName = null;
    RemoteNotification.pendingMessages = null;
    alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
  }

  /** Fires the one scheduled alarm as the device would. */
  Notification fire(int nid) throws Exception {
    // Assumes the next scheduled alarm is this test's own. send() runs the receiver, and idle()
    // lets it finish before the notification is looked up by nid.
    shadowOf(alarms).getNextScheduledAlarm().operation.send();
    idle();
    NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    return shadowOf(manager).getNotification(nid);
  }

  @Test
  public void scheduleReplacesAndCancelRemovesOneAlarm() {
    LocalNotification.schedule("a", 60, "{\"v\":1}");
    // Scheduling id a again replaces its alarm, and cancel("a") removes only that one, so only b's
    // alarm remains.
    LocalNotification.schedule("a", 60, "{\"v\":2}");
    LocalNotification.schedule("b", 120, "{\"v\":3}");
    LocalNotification.cancel("a");

    List<ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
    assertEquals(1, scheduled.size());
    assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, scheduled.get(0).type);
    // The trigger time is elapsed realtime plus seconds × 1000: 120 s gives now + 120000 ms. The
    // Robolectric clock does not move between the two reads.
    assertEquals(SystemClock.elapsedRealtime() + 120000, scheduled.get(0).triggerAtTime);
    Intent fired = shadowOf(scheduled.get(0).operation).getSavedIntent();
    assertEquals(LocalNotificationReceiver.class.getName(), fired.getComponent().getClassName());
    assertEquals("{\"v\":3}", fired.getStringExtra("dml.payload"));
  }

  @Test
  public void alarmInTheBackgroundPostsANotificationThatOpensTheGame() throws Exception {
    LocalNotificationReceiver.running = false;
    // -16711936 is 0xFF00FF00 read as a signed int, and the notification's color must equal it.
    LocalNotification.schedule("a", 1, "{\"nid\":7,\"body\":\"Come back\",\"color\":-16711936}");
    Notification shown = fire(7);
    // With no title in the payload, the notification gets the default title DML Game.
    assertEquals("DML Game", shown.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Come back", shown.extras.getString(Notification.EXTRA_TEXT));
    assertEquals(0xFF00FF00, shown.color);

    // A tap opens dml.OverrideActivity with the payload plus _notification_opened set to true.
    Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
    assertEquals("dml.OverrideActivity", tap.getComponent().getClassName());
    JSONObject payload = new JSONObject(tap.getStringExtra("dml.payload"));
    assertEquals(7, payload.getInt("nid"));
    assertTrue(payload.getBoolean("_notification_opened"));

    // A url in the payload makes the tap an ACTION_VIEW of that url instead of opening the game.
    LocalNotification.schedule("a", 1, "{\"nid\":8,\"title\":\"News\",\"url\":\"https://example.com/news\"}");
    shown = fire(8);
    assertEquals("News", shown.extras.getString(Notification.EXTRA_TITLE));
    tap = shadowOf(shown.contentIntent).getSavedIntent();
    assertEquals(Intent.ACTION_VIEW, tap.getAction());
    assertEquals("https://example.com/news", tap.getDataString());

    // After setup, a payload in OverrideActivity's launch intent and one in a later onNewIntent
    // both reach Game, in that order.
    LocalNotification.setup("Game");
    Robolectric.buildActivity(OverrideActivity.class, new Intent().putExtra("dml.payload", "{\"nid\":7}")).setup();
    activity.onNewIntent(new Intent().putExtra("dml.payload", "{\"nid\":9}"));
    assertEquals(List.of("Game.EventLocalNotification: {\"nid\":7}", "Game.EventLocalNotification: {\"nid\":9}"), messages());
  }

  @Test
  public void alarmInTheForegroundIsHeldUntilSetup() throws Exception {
    // running is not set here, and fired payloads are held while no object is set up. Setup sends
    // the held ones in order, and later payloads go straight through.
    LocalNotification.schedule("a", 1, "{\"nid\":1}");
    fire(1);
    LocalNotification.schedule("a", 1, "{\"nid\":2}");
    fire(2);
    assertEquals(List.of(), messages());
    LocalNotification.setup("Game");
    LocalNotification.schedule("a", 1, "{\"nid\":3}");
    fire(3);
    assertEquals(List.of("Game.EventLocalNotification: {\"nid\":1}", "Game.EventLocalNotification: {\"nid\":2}",
        "Game.EventLocalNotification: {\"nid\":3}"), messages());
  }

  @Test
  public void remoteMessageSendsItsOwnExtrasOnceSetUp() throws Exception {
    // An intent without Google message extras sends nothing, even after setup.
    activity.onNewIntent(new Intent().putExtra("score", "10"));
    // The delivery extras (google.*, gcm.n.e, from, collapse_key, message_type) are dropped, so
    // only score is sent, and only once setup has run.
    activity.onNewIntent(new Intent().putExtra("google.message_id", "m1").putExtra("google.sent_time", 1L)
        .putExtra("gcm.n.e", "1").putExtra("from", "123").putExtra("collapse_key", "k")
        .putExtra("message_type", "gcm").putExtra("score", "10"));
    assertEquals(List.of(), messages());
    RemoteNotification.setup("Push");
    assertEquals(List.of("Push.EventRemoteNotification: {\"score\":\"10\"}"), messages());
  }
}
