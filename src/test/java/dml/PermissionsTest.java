/*
 * Checks Permissions against the activity's permission shadow. Granted state is read back, and a
 * request goes out under request code 1003. The activity's answer is split into one OnAllow or
 * OnDeny message per permission, sent to the object set by setListener. The second test checks
 * that the activity routes each result by request code, only to the listener registered for that
 * code.
 */
package dml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

public class PermissionsTest extends GameTest {

  @Test
  public void permissionsAreCheckedRequestedAndAnswered() {
    shadowOf(activity).grantPermissions(Manifest.permission.CAMERA);
    assertTrue(Permissions.hasPermission(Manifest.permission.CAMERA));
    assertFalse(Permissions.hasPermission(Manifest.permission.RECORD_AUDIO));

    // A null permission is denied at once. With no listener set yet, the message goes to
    // AndroidPermissionController.
    Permissions.requestPermission(null);
    assertEquals(List.of("AndroidPermissionController.OnDeny: null"), messages());

    Permissions.setListener("Perms");
    Permissions.requestPermission(Manifest.permission.RECORD_AUDIO);
    PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    assertEquals(1003, request.requestCode);
    // Results are paired by position: a with GRANTED gives OnAllow and b with DENIED gives OnDeny.
    // The names need not match what was requested.
    activity.onRequestPermissionsResult(1003, new String[] {"a", "b"},
        new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
    assertEquals(List.of("AndroidPermissionController.OnDeny: null", "Perms.OnAllow: a", "Perms.OnDeny: b"), messages());
  }

  @Test
  public void resultsGoToTheListenerOfTheirRequestCodeOnly() {
    List<Integer> heard = new ArrayList<>();
    activity.registerActivityResultListener(5, (requestCode, resultCode, data) -> heard.add(requestCode));
    activity.registerRequestPermissionsResultListener(6, (requestCode, permissions, grants) -> heard.add(requestCode));
    // Codes 5 and 6 each get both kinds of result. Only 5's activity result and 6's permission
    // result are heard, in call order.
    activity.onActivityResult(5, Activity.RESULT_OK, null);
    activity.onActivityResult(6, Activity.RESULT_OK, null);
    activity.onRequestPermissionsResult(6, new String[0], new int[0]);
    activity.onRequestPermissionsResult(5, new String[0], new int[0]);
    assertEquals(List.of(5, 6), heard);
  }
}
