/*
 * Turns a cloud-messaging intent into a JSON string of its custom extras and sends it to a Unity
 * object as EventRemoteNotification. Messages that arrive before setup names the object are
 * queued, and setup sends them in arrival order.
 */
package dml;

import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteNotification {

	static String unityObjectName;
	static ArrayList<String> pendingMessages;

	static void dispatchMessage(Intent intent) {
		String messageId = intent.getStringExtra("google.message_id");
		// Only intents carrying google.message_id are treated as remote messages. Others are
		// ignored.
		if (messageId == null) return;
		Bundle extras = intent.getExtras();
		JSONObject payload = new JSONObject();
		for (String key: extras.keySet()) {
			// Compose a filtered JSON object of the custom payload attributes

			if (key.startsWith("google.")) continue;
			if (key.startsWith("gcm.")) continue;
			if (key.equals("from")) continue;
			if (key.equals("message_type")) continue;
			if (key.equals("collapse_key")) continue;
			try { payload.put(key, extras.get(key)); } catch (JSONException ex) { }
		}

		// Dispatch or queue as a pending remote message

		String payloadString = payload.toString();
		// Until setup runs, payloads are queued instead of sent.
		if (unityObjectName == null) {
			if (pendingMessages == null) pendingMessages = new ArrayList<String>();
			pendingMessages.add(payloadString);
			return;
		}
		UnityPlayer.UnitySendMessage(unityObjectName, "EventRemoteNotification", payloadString);
	}

	public static void setup(String objectName) {
		unityObjectName = objectName;
		if (pendingMessages != null) {
			for (String payloadString: pendingMessages)
				UnityPlayer.UnitySendMessage(unityObjectName, "EventRemoteNotification", payloadString);
			// The queue is cleared so later messages go straight to the object.
			pendingMessages = null;
		}
	}

}
