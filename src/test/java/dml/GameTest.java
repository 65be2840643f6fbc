/*
 * The executor override is set before the activity launches, so every AsyncTask, including those
 * IabHelper starts, runs its background part inline on the caller's thread; tests then call idle
 * to let main-looper work, such as results and callbacks, run. Subclasses read what was sent back
 * through ShadowLog by tag.
 */
package dml;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;

import com.android.vending.billing.InAppBillingStandIn;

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

  /** Puts the Play Store's billing service stand-in on this device, where IabHelper binds it. */
  static InAppBillingStandIn installPlayStore(Context context) {
    // The resolve info lets queryIntentServices find a match, and the bind mapping hands this
    // object to bindService as the service binder, the two checks startSetup makes.
    InAppBillingStandIn store = new InAppBillingStandIn(context);
    // Must match the action and package IabHelper binds with, or neither registration below
    // applies.
    Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
    ResolveInfo info = new ResolveInfo();
    info.serviceInfo = new ServiceInfo();
    info.serviceInfo.packageName = "com.android.vending";
    info.serviceInfo.name = "com.android.vending.billing.InAppBillingService";
    shadowOf(context.getPackageManager()).addResolveInfoForIntent(bind, info);
    shadowOf((Application) context.getApplicationContext()).setComponentNameAndServiceForBindServiceForIntent(
        bind, new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name), store);
    return store;
  }

  /** Lets the main looper run what is due. */
  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** What was logged under the tag so far. */
  static List<String> logs(String tag) {
    List<String> logs = new ArrayList<>();
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
      logs.add(item.msg);
    }
    return logs;
  }

  /** Every UnitySendMessage so far, as "object.method: message". */
  static List<String> messages() {
    return logs("Unity");
  }
}
