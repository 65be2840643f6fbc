/*
 * Static helpers called from the Unity side. Each one reads UnityPlayer.currentActivity at call
 * time for its Context, so an activity must exist. Queries report device, package and clipboard
 * facts and fall back to 0, an empty string, "unknown" or a caller default when the lookup fails.
 * Actions launch apps, share text or images through intents, and show toasts or an input dialog.
 * UI work is posted with runOnUiThread, and the dialog reports back with UnitySendMessage to a
 * named game object.
 */
package dml;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.util.TypedValue;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.common.GoogleApiAvailability;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.List;
import java.util.Locale;

@SuppressWarnings("unused")
public class Native {

	/**
	 * Only runs the availability check on the UI thread. Its status result is not returned to the
	 * caller.
	 */
	public static void checkGooglePlay() {
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() { @Override public void run() {
			GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity); } });
	}

	public static String getAndroidId() {
		return Settings.Secure.getString(UnityPlayer.currentActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static int getApiLevel() {
		return Build.VERSION.SDK_INT;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public static int getDeviceMemory() {
		// MemoryInfo.totalMem exists from API 16, so older devices report 0. Any exception during
		// the lookup also gives 0.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) return 0;
		try {
			Activity activity = UnityPlayer.currentActivity;
			ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
			ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
			activityManager.getMemoryInfo(memoryInfo);
			// totalMem is in bytes, and dividing by 1048576 gives MiB before the int cast. For
			// example, 3221225472 bytes becomes 3072.
			return (int) (memoryInfo.totalMem / 1048576);
		}
		catch (Exception ex) { return 0; }
	}

	/**
	 * The installer name is null for apps not installed through a store, such as adb installs.
	 * That case, and any thrown error, give an empty string.
	 */
	public static String getInstaller() {
		String installer = null;
		try {
			Activity activity = UnityPlayer.currentActivity;
			installer = activity.getPackageManager().getInstallerPackageName(activity.getPackageName());
		}
		catch (Throwable ex) { }
		return installer == null ? "" : installer;
	}

	/**
	 * The default is returned when the key is missing, when its value is not a String (getString
	 * gives null), or when metaData is null and the resulting exception is caught.
	 */
	public static String getMetaData(String key, String defaultValue) {
		try {
			Activity activity = UnityPlayer.currentActivity;
			Bundle metaData = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA).metaData;
			String value = metaData.getString(key);
			if (value != null) return value;
		}
		catch (Exception ex) { }
		return defaultValue;
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD) public static String getSerial() {
		return Build.SERIAL;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB) @SuppressLint("NewApi")
	public static String getStringFromPasteboard() {
		ClipboardManager clipboard = (ClipboardManager)UnityPlayer.currentActivity.getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clip = clipboard.getPrimaryClip();
		if (clip != null) {
			try { ClipData.Item item = clip.getItemAt(0); if (item != null) return item.getText().toString(); }
			catch (Exception ex) { }
		}
		return null;
	}

	public static String getSystemLanguage() {
		return Locale.getDefault().getLanguage();
	}

	/**
	 * The version code is returned as a decimal string. "unknown" is returned only if the app's
	 * own package cannot be found.
	 */
	public static String getVersionCodeString() {
		try {
			Activity activity = UnityPlayer.currentActivity;
			PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
			return Integer.toString(pInfo.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			return "unknown";
		}
	}

	public static String getVersionString() {
		try {
			Activity activity = UnityPlayer.currentActivity;
			PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
			return pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "unknown";
		}
	}

	/**
	 * True when the package manager can resolve the package name, and false on
	 * NameNotFoundException.
	 */
	public static boolean isAppInstalled(String packageName) {
		boolean installed = false;
		PackageManager packageManager = UnityPlayer.currentActivity.getPackageManager();
		try {
			packageManager.getApplicationInfo(packageName, 0);
			installed = true;
		} catch (PackageManager.NameNotFoundException ex) {
		}
		return installed;
	}

	public static boolean isTv() {
		// UiModeManager.getCurrentModeType needs API 13, so older devices always report false.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) return false;
		UiModeManager uiModeManager = (UiModeManager)UnityPlayer.currentActivity.getSystemService(Context.UI_MODE_SERVICE);
		return uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
	}

	public static void launch(String packageName) {
		Activity activity = UnityPlayer.currentActivity;
		Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
		// A package that is not installed or has no launcher activity gives no intent.
		if (intent != null) activity.startActivity(intent);
	}

	/**
	 * The clipboard write is posted to the UI thread, so this can be called from any thread. The
	 * clip label is "text".
	 */
	public static void setStringToPasteboard(final String text) {
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() { @Override public void run() {
			ClipboardManager clipboard = (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData clip = ClipData.newPlainText("text", text);
			clipboard.setPrimaryClip(clip);
		} });
	}

	/**
	 * Copies the source into a fixed "share.png" in the external cache, replacing any earlier
	 * copy, and shares it through a FileProvider URI with a read grant. If the copy fails, the
	 * user sees a toast and nothing is shared.
	 */
	public static void shareImageFromFile(String path, String text, String subject, String chooserTitle) {
		Activity activity = UnityPlayer.currentActivity;

		File dst = new File(activity.getExternalCacheDir(), "share.png");
		FileChannel inChannel = null;
		FileChannel outChannel = null;
		try {
			inChannel = new FileInputStream(path).getChannel();
			outChannel = new FileOutputStream(dst).getChannel();
			// Copies the whole source, from position 0 for inChannel.size() bytes.
			outChannel.transferFrom(inChannel, 0, inChannel.size());
		}
		catch (Exception ex) {
			toast("Failed to create a temporary file");
			return;
		}
		finally {
			// Both channels are closed on success and on failure. Close errors are ignored so they
			// cannot hide the result.
			if (inChannel != null) { try { inChannel.close(); } catch (IOException ex) { } }
			if (outChannel != null) { try { outChannel.close(); } catch (IOException ex) { } }
		}

		// The authority must match a FileProvider declared in the manifest whose paths cover the
		// external cache. Otherwise getUriForFile throws IllegalArgumentException.
		Uri uri = FileProvider.getUriForFile(UnityPlayer.currentActivity, "com.dml.homefolder.provider", dst);
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("image/png");
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		shareIntent.putExtra(Intent.EXTRA_TEXT, text);
		shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
		shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		activity.startActivity(Intent.createChooser(shareIntent, chooserTitle));
	}

	/**
	 * Targets one fixed package and narrows the intent to the first of its activities whose class
	 * name contains "share". If none matches, only the package is set and the system picks the
	 * activity. If nothing in that package handles the intent, startActivity throws
	 * ActivityNotFoundException to the caller.
	 */
	public static void shareLinkToFacebook(String text) {
		final Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setPackage("com.facebook.katana");
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, text);
		Activity activity = UnityPlayer.currentActivity;
		PackageManager packageManager = activity.getPackageManager();
		List<ResolveInfo> infos = packageManager.queryIntentActivities(shareIntent, 0);
		for (ResolveInfo info: infos) {
			String name = info.activityInfo.name;
			if (name.toLowerCase().contains("share")) { shareIntent.setClassName("com.facebook.katana", name); break; }
		}
		activity.startActivity(shareIntent);
	}

	/**
	 * Lets the user pick any app that accepts plain text, and the chooser shows chooserTitle.
	 */
	public static void shareText(String text, String subject, String chooserTitle) {
		Activity activity = UnityPlayer.currentActivity;
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		shareIntent.putExtra(Intent.EXTRA_TEXT, text);
		activity.startActivity(Intent.createChooser(shareIntent, chooserTitle));
	}

	public static void showInputDialog(final String objectName, final String title, final String hint, final String positive, final String negative) {
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			@Override public void run() {
				// 20 dp is converted to pixels. At density 2.0 that is 40 px, giving 40 px side
				// margins and a 20 px top margin around the text field.
				int margin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, activity.getResources().getDisplayMetrics());
				RelativeLayout layout = new RelativeLayout(activity);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				params.setMargins(margin, margin / 2, margin, 0);
				final EditText text = new EditText(activity);
				text.setHint(hint);
				layout.addView(text, params);

				DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int which) { UnityPlayer.UnitySendMessage(objectName, "OnDialogPositive", text.getText().toString()); }
				};
				DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int which) { UnityPlayer.UnitySendMessage(objectName, "OnDialogNegative", text.getText().toString()); }
				};

				// The dialog cannot be cancelled, so it closes only through a button. Both buttons
				// send the field's current text to objectName.
				AlertDialog.Builder builder = new AlertDialog.Builder(activity)
					.setMessage(title)
					.setView(layout)
					.setCancelable(false)
					.setPositiveButton(positive, positiveListener);
				// With an empty negative label, only the positive button is shown, so the only
				// reply is OnDialogPositive.
				if (negative.length() > 0) builder.setNegativeButton(negative, negativeListener);
				builder.show();
			}
		});
	}

	/**
	 * The toast is posted to the UI thread, so this can be called from any thread.
	 */
	public static void toast(final String message) {
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() { @Override public void run() {
			Toast.makeText(activity, message, Toast.LENGTH_SHORT).show(); } });
	}

}
