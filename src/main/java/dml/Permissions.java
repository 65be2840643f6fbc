/*
 * Bridges Android runtime permissions to a Unity object named by controllerName and reports each
 * result as an OnAllow or OnDeny message carrying the permission name. Below API 23, permissions
 * count as granted. requestPermission uses request code 1003, and setListener registers the
 * OverrideActivity listener that turns results for that code into messages, so setListener must
 * run before results can be reported.
 */
package dml;

import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.os.Build;

import com.unity3d.player.UnityPlayer;

public class Permissions
{
	/**
	 * Replaced by setListener, and the current value is read each time a message is sent.
	 */
	private static String controllerName = "AndroidPermissionController";

	public static boolean hasPermission(String permission) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
		if (permission == null) return false;
		return UnityPlayer.currentActivity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	@SuppressLint("NewApi") public static void requestPermission(String permission) {
		// A null permission is denied at once with the literal text "null".
		if (permission == null) { UnityPlayer.UnitySendMessage(controllerName, "OnDeny", "null"); return; }
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) { UnityPlayer.UnitySendMessage(controllerName, "OnAllow", permission); return; }
		UnityPlayer.currentActivity.requestPermissions(new String[] { permission }, 1003);
	}

	public static void setListener(String name) {
		controllerName = name;
		// The cast requires the current activity to be an OverrideActivity.
		OverrideActivity activity = (OverrideActivity)UnityPlayer.currentActivity;
		if (activity != null) activity.registerRequestPermissionsResultListener(1003, new OverrideActivity.RequestPermissionsResultListener() {
			@Override public void handleRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {
				if (requestCode != 1003) return;
				for (int i = 0; i < grantResults.length; i++) {
					// When there are fewer names than results, a placeholder string is sent for
					// the missing name.
					String permission = i < permissions.length ? permissions[i] : "array_index_out_of_bound";
					String message = grantResults[i] == PackageManager.PERMISSION_GRANTED ? "OnAllow" : "OnDeny";
					UnityPlayer.UnitySendMessage(controllerName, message, permission);
				}
			}
		});
	}

}
