/*
 * Schedules wake-up alarms that broadcast to LocalNotificationReceiver and delivers their payloads
 * to a Unity object. Each id becomes part of the intent's data URI, which makes one alarm per id:
 * scheduling an id again replaces its alarm, and cancel(id) targets it. handleIntent forwards a
 * delivered payload to Unity. Payloads that arrive before setup names the Unity object are
 * buffered, and setup sends them in arrival order.
 */
package dml;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

public class LocalNotification {
  static String unityObject;
  static ArrayList<String> pendingNotifications;

  private static Intent buildIntent(Context context, String id) {
    // The id in the data URI makes intents for different ids unequal when PendingIntents are
    // matched, while extras are ignored in that match.
    Intent intent = new Intent("dml.LOCAL_NOTIFY", Uri.parse("custom://notification/" + id));
    intent.setClass(context, LocalNotificationReceiver.class);

    return intent;
  }

  static void handleIntent(Intent intent) {
    String payload = intent.getStringExtra("dml.payload");
    if (payload == null) {
      return;
    }

    // Before setup there is no Unity object to address, so the payload is queued for setup to
    // deliver.
    if (unityObject == null) {
      if (pendingNotifications == null) {
        pendingNotifications = new ArrayList<String>();
      }

      pendingNotifications.add(payload);
    }
    else {
      UnityPlayer.UnitySendMessage(unityObject, "EventLocalNotification", payload);
    }
  }

  public static void cancel(String id) {
    Context context = UnityPlayer.currentActivity.getApplicationContext();
    // Built without the payload extra, yet it matches the scheduled PendingIntent because extras
    // are not part of the match.
    PendingIntent p = PendingIntent.getBroadcast(context, 0, buildIntent(context, id), PendingIntent.FLAG_UPDATE_CURRENT);
    AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    manager.cancel(p);
  }

  public static void schedule(String id, int interval, String payload) {
    Context context = UnityPlayer.currentActivity.getApplicationContext();

    Intent intent = buildIntent(context, id);
    intent.putExtra("dml.payload", payload);

    // Reusing the same id yields the same PendingIntent, so AlarmManager replaces any earlier
    // alarm for that id.
    PendingIntent p = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    // interval is in seconds; the long multiplier avoids int overflow, since for example 3,000,000
    // s * 1000 exceeds the int range. Elapsed realtime is not affected by wall-clock changes.
    long t = SystemClock.elapsedRealtime() + interval * 1000L;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      // On API 23 and up the alarm fires at the exact time even while the device is idle; on API
      // 19 to 22 setExact keeps it exact.
      manager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, t, p);
    }
    else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      manager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, t, p);
    }
    else {
      manager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, t, p);
    }
  }

  public static void setup(String unityObject) {
    LocalNotification.unityObject = unityObject;

    if (pendingNotifications != null) {
      for (String payload : pendingNotifications) {
        UnityPlayer.UnitySendMessage(LocalNotification.unityObject, "EventLocalNotification", payload);
      }

      // The buffer is discarded once delivered; after setup, payloads go straight to Unity.
      pendingNotifications = null;
    }
  }
}
