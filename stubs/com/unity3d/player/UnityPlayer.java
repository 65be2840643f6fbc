// Stand-in for Unity's player (the engine is not rebuilt): the engine's view, the current activity
// and the message channel to the game's scripts, which here is a log line under the tag "Unity".
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
  public static Activity currentActivity;

  public UnityPlayer(Activity activity) {
    super(activity);
    currentActivity = activity;
  }

  /**
   * This is empty here, while Unity's quit shuts the player down.
   */
  public void quit() {
  }

  /** Logs "gameObject.method: message", where a game would call the script's method. */
  public static void UnitySendMessage(String gameObject, String method, String message) {
    Log.i("Unity", gameObject + "." + method + ": " + message);
  }
}
