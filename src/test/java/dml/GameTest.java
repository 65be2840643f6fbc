package dml;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Runs each test in a launched OverrideActivity, with AsyncTasks run in place. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTest {
  protected OverrideActivity activity;

  @Before
  public void launchGame() {
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    activity = Robolectric.buildActivity(OverrideActivity.class).setup().get();
  }

  /** Lets the main looper run what is due. */
  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Every UnitySendMessage so far, as "object.method: message". */
  static List<String> messages() {
    List<String> messages = new ArrayList<>();
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
      messages.add(item.msg);
    }
    return messages;
  }
}
