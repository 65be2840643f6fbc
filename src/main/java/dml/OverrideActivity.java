/*
 * Unity's main activity, extended with hooks. Every intent it receives, at creation and through
 * onNewIntent, is passed to LocalNotification and RemoteNotification. onResume and onPause toggle
 * LocalNotificationReceiver.running so broadcasts reach the running game instead of becoming
 * notifications. Activity and permission results are routed by request code to listeners added
 * with the two register methods, and codes without a listener fall through to the superclass. The
 * listener maps are created in onCreate, so registration must come after it.
 */
package dml;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

@SuppressWarnings("unused")
public class OverrideActivity extends UnityPlayerActivity
{

	public interface ActivityResultListener { void handleActivityResult(int requestCode, int resultCode, Intent data); }
	public interface RequestPermissionsResultListener { void handleRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults); }
	/**
	 * Keyed by request code. Registering again for the same code replaces the earlier listener.
	 */
	private SparseArray<ActivityResultListener> activityResultListeners;
	private SparseArray<RequestPermissionsResultListener> permissionResultListeners;

	private void handleIntent(Intent intent) {
		LocalNotification.handleIntent(intent);
		RemoteNotification.dispatchMessage(intent);
	}

	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (activityResultListeners != null) {
			ActivityResultListener listener = activityResultListeners.get(requestCode);
			if (listener != null) { listener.handleActivityResult(requestCode, resultCode, data); return; }
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override protected void onCreate(Bundle savedInstanceState) {
		// An existing UnityPlayer is quit and cleared before super.onCreate runs.
		if (mUnityPlayer != null) { mUnityPlayer.quit(); mUnityPlayer = null; }

		// Load the AsyncTask class early, on the main thread
		try { Class.forName("android.os.AsyncTask"); } catch (Throwable ignore) { }
		super.onCreate(savedInstanceState);
		activityResultListeners = new SparseArray<ActivityResultListener>();
		permissionResultListeners = new SparseArray<RequestPermissionsResultListener>();
		// The launch intent, such as one from a tapped notification, is handled once at startup.
		// Later intents go through onNewIntent.
		handleIntent(getIntent());
	}

	@Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); handleIntent(intent); }
	/**
	 * While paused, the receiver shows notifications instead of forwarding them.
	 */
	@Override protected void onPause() { super.onPause(); LocalNotificationReceiver.running = false; }
	@Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (activityResultListeners != null) {
			RequestPermissionsResultListener listener = permissionResultListeners.get(requestCode);
			if (listener != null) { listener.handleRequestPermissionsResult(requestCode, permissions, grantResults); return; }
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
	@Override protected void onResume() { super.onResume(); LocalNotificationReceiver.running = true; }
	public void registerActivityResultListener(int requestCode, ActivityResultListener listener) { activityResultListeners.put(requestCode, listener); }
	public void registerRequestPermissionsResultListener(int requestCode, RequestPermissionsResultListener listener) { permissionResultListeners.put(requestCode, listener); }
}
