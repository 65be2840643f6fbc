/*
 * Turns a broadcast carrying a JSON payload in the "dml.payload" extra into a system notification,
 * or hands the intent to LocalNotification when the game activity is in the foreground.
 * showNotification reads each setting from the payload first, then from the app's manifest
 * meta-data under "dml.notify.*" keys, then from app defaults such as the label and launcher icon.
 * A tap opens the payload's URL if it has one, or else an activity in this app with the payload
 * attached. With a picture URL, the notification is posted from a background task after the image
 * is fetched; without one, it is posted at once.
 */
package dml;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.InputStream;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalNotificationReceiver extends BroadcastReceiver {

	/**
	 * Set by OverrideActivity: true after onResume, false after onPause, so it tracks whether the
	 * game activity is in the foreground.
	 */
	public static boolean running;

	private void showNotification(Context context, Intent intent) {
		String json = intent.getStringExtra("dml.payload");
		if (json == null) return;
		JSONObject payload;
		// The flag is added before the payload is re-serialized into the launch intent below, so
		// that copy carries it. A payload that is not valid JSON is logged and no notification is
		// shown.
		try { payload = new JSONObject(json); payload.put("_notification_opened", true); }
		catch (JSONException ex) { Log.e("LNReceiver", ex.getMessage(), ex); return; }

		ApplicationInfo applicationInfo = context.getApplicationInfo();
		Resources resources = context.getResources();
		String packageName = applicationInfo.packageName;
		Bundle extras = null;
		// This looks up the app's own package, so the lookup is expected to succeed. metaData is
		// null when the manifest declares none, and the empty Bundle fallback lets the containsKey
		// checks below run without null checks.
		try { extras = context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA).metaData; }
		catch (PackageManager.NameNotFoundException ex) { }
		if (extras == null) extras = new Bundle();

		// Posting with an id already shown replaces that notification, so all payloads without
		// "nid" share the single slot 0.
		int nid = payload.optInt("nid", 0);
		String title = payload.optString("title");
		// optString returns an empty string for a missing key, so a missing or empty title both
		// fall back to the app label.
		if (title.length() == 0) title = context.getString(applicationInfo.labelRes);
		String text = payload.optString("body");
		int icon = 0;
		// getIdentifier returns 0 when no drawable has that name, and 0 moves on to the next
		// source: payload name, then meta-data name, then the app icon.
		if (payload.has("icon"))
			icon = resources.getIdentifier(payload.optString("icon"), "drawable", packageName);
		if (icon == 0 && extras.containsKey("dml.notify.icon"))
			icon = resources.getIdentifier(extras.getString("dml.notify.icon"), "drawable", packageName);
		if (icon == 0)
			icon = applicationInfo.icon;

		NotificationCompat.Builder builder;
		NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

		// From Android O a notification needs a channel. Creating channel "LN" again on later
		// calls keeps the one channel, and on older versions the builder ignores the channel id.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) manager.createNotificationChannel(new NotificationChannel("LN", "Local Notification", NotificationManager.IMPORTANCE_DEFAULT));
		builder = new NotificationCompat.Builder(context, "LN");
		builder.setSmallIcon(icon);
		builder.setContentTitle(title);
		builder.setContentText(text);
		builder.setTicker(text);
		builder.setAutoCancel(true);
		// A "color" in the payload wins over the meta-data colour. If neither is present, no
		// colour is set.
		if (payload.has("color")) builder.setColor(payload.optInt("color"));
		else if (extras.containsKey("dml.notify.color")) builder.setColor(extras.getInt("dml.notify.color"));
		builder.setStyle(new NotificationCompat.BigTextStyle().bigText(text));
		// The LED is set only when a colour is declared. On and off times default to 500 ms and
		// 4500 ms.
		if (extras.containsKey("dml.notify.led.color")) builder.setLights(
			extras.getInt("dml.notify.led.color", Color.RED), extras.getInt("dml.notify.led.on", 500), extras.getInt("dml.notify.led.off", 4500));
		if (payload.has("priority")) builder.setPriority(payload.optInt("priority", 0));
		else if (extras.containsKey("dml.notify.priority")) builder.setPriority(extras.getInt("dml.notify.priority", 0));
		// defaults starts with the default sound. A custom raw sound clears it so the default
		// cannot replace it. With a custom sound and vibrate, defaults ends as DEFAULT_VIBRATE.
		// With neither, it stays DEFAULT_SOUND.
		int defaults = NotificationCompat.DEFAULT_SOUND;
		int sound = 0;
		if (payload.has("sound"))
			sound = resources.getIdentifier(payload.optString("sound"), "raw", packageName);
		if (sound == 0 && extras.containsKey("dml.notify.sound"))
			sound = resources.getIdentifier(extras.getString("dml.notify.sound"), "raw", packageName);
		if (sound != 0) {
			builder.setSound(
				Uri.parse("android.resource://" + packageName + "/" + sound), AudioManager.STREAM_NOTIFICATION);
			defaults = 0;
		}
		// When the payload has "vibrate", it alone decides, even if it is 0. Only when the key is
		// absent is the meta-data value used.
		if (payload.has("vibrate") ? payload.optInt("vibrate", 0) != 0 :
			extras.containsKey("dml.notify.vibrate") && extras.getInt("dml.notify.vibrate", 0) != 0)
			defaults |= NotificationCompat.DEFAULT_VIBRATE;
		// defaults is 0 only with a custom sound and no vibrate, and then setDefaults is skipped.
		if (defaults != 0) builder.setDefaults(defaults);

		Intent launchIntent;
		String launchUrl = payload.optString("url");
		// optString never returns null here, so the length check does the work. A URL launch opens
		// the link and does not attach the payload.
		if (launchUrl != null && launchUrl.length() > 0) {
			launchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(launchUrl));
		} else {
			launchIntent = new Intent(Intent.CATEGORY_LAUNCHER);
			// The target activity comes from meta-data "dml.notify.activity" and falls back to
			// dml.OverrideActivity, which then receives the payload with "_notification_opened"
			// set.
			String activity = extras.getString("dml.notify.activity");
			if (activity == null) activity = "dml.OverrideActivity";
			launchIntent.setClassName(context, activity);
			launchIntent.putExtra("dml.payload", payload.toString());
		}
		// Request code 0 with FLAG_UPDATE_CURRENT means launch intents that differ only in their
		// extras share one PendingIntent. The newest payload's extras replace the older ones.
		builder.setContentIntent(PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT));

		// Fetch the picture as a LargeIcon asynchronously
		String picture = payload.optString("picture");
		// The meta-data picture is used only when the payload gives none. A null result posts the
		// notification at once and skips the fetch.
		if (picture == null || picture.length() == 0) picture = extras.getString("dml.notify.picture");
		final String pictureUrl = picture;
		if (pictureUrl == null) { manager.notify(nid, builder.build()); return; }

		// The download runs off the calling thread. Any failure leaves bitmap null, and the
		// notification is still posted, just without a large icon.
		new AsyncTask<Void, Void, Void>() {
			@Override protected Void doInBackground(Void... params) {
				Bitmap bitmap = null; try (InputStream in = new URL(pictureUrl).openStream()) { bitmap = BitmapFactory.decodeStream(in); } catch (Exception ex) { }
				if (bitmap != null) builder.setLargeIcon(bitmap);
				manager.notify(nid, builder.build());
				return null;
			}
		}.execute();
	}

	/**
	 * In the foreground the intent goes to LocalNotification instead of becoming a notification.
	 */
	@Override public void onReceive(Context context, Intent intent) {
		if (!running) showNotification(context, intent);
		else LocalNotification.handleIntent(intent);
	}

}
