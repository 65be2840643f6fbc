/*
 * Checks the Native bridge's static calls against Robolectric's fake device. Values are planted in
 * shadow services (package manager, activity manager, UI mode, secure settings) and read back
 * through Native. The test then checks the intents Native starts for launching and sharing, and
 * the dialog and toasts it shows. installApp is the shared helper that registers a package and the
 * activities that answer a given intent. The clipboard write, toasts and the dialog appear only
 * after idle().
 */
package dml;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class NativeTest extends GameTest {

  /**
   * Installs a bare package and makes each named activity a match for intent. With no activity
   * names the intent is never used, so null is allowed.
   */
  void installApp(String packageName, Intent intent, String... activities) {
    PackageInfo info = new PackageInfo();
    info.packageName = packageName;
    shadowOf(activity.getPackageManager()).installPackage(info);
    for (String name : activities) {
      ResolveInfo resolve = new ResolveInfo();
      resolve.activityInfo = new ActivityInfo();
      resolve.activityInfo.packageName = packageName;
      resolve.activityInfo.name = name;
      shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, resolve);
    }
  }

  @Test
  public void deviceInformation() throws Exception {
    // Expects the SDK level that Robolectric emulates for this run.
    assertEquals(35, Native.getApiLevel());
    assertEquals(Locale.getDefault().getLanguage(), Native.getSystemLanguage());
    assertEquals("1.0", Native.getVersionString());
    assertEquals("1", Native.getVersionCodeString());
    // With no installer recorded, Native gives an empty string, not null.
    assertEquals("", Native.getInstaller());
    activity.getPackageManager().setInstallerPackageName(activity.getPackageName(), "com.android.vending");
    assertEquals("com.android.vending", Native.getInstaller());
    // Meta-data goes into the app's own package info. A key that is absent falls back to the
    // default passed in.
    shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData.putString("store", "play");
    assertEquals("play", Native.getMetaData("store", "none"));
    assertEquals("none", Native.getMetaData("missing", "none"));

    ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
    // 3221225472 bytes must read as 3072, so getDeviceMemory reports total memory in MiB
    // (3221225472 / 1048576 = 3072).
    memory.totalMem = 3221225472L;
    shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
    assertEquals(3072, Native.getDeviceMemory());

    assertFalse(Native.isTv());
    // Only the UI mode type changes here, and isTv flips from false to true.
    shadowOf((UiModeManager) activity.getSystemService(Context.UI_MODE_SERVICE)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
    assertTrue(Native.isTv());

    // A null intent installs only the package, which is all isAppInstalled is given.
    installApp("com.example.other", null);
    assertTrue(Native.isAppInstalled("com.example.other"));
    assertFalse(Native.isAppInstalled("com.example.missing"));

    Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
    assertEquals("a1b2", Native.getAndroidId());
    assertEquals(Build.SERIAL, Native.getSerial());
  }

  @Test
  public void clipboardAndLaunch() {
    // An empty clipboard gives null, not an empty string.
    assertNull(Native.getStringFromPasteboard());
    Native.setStringToPasteboard("copied");
    // The copied text is read only after idle(), so the write is not seen at once.
    idle();
    assertEquals("copied", Native.getStringFromPasteboard());

    // Native must find the package's MAIN/LAUNCHER activity. Here that intent, limited to the
    // package, resolves to com.example.other.Main.
    installApp("com.example.other", new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.other"), "com.example.other.Main");
    Native.launch("com.example.other");
    assertEquals("com.example.other.Main", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    // A package with no launcher activity starts nothing and throws nothing.
    Native.launch("com.example.missing");
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  @Test
  public void sharing() throws Exception {
    // shareText wraps an ACTION_SEND text intent in a chooser whose title is the last argument.
    // The test unpacks EXTRA_INTENT to check the inner intent.
    Native.shareText("text", "subject", "Share via");
    Intent chooser = shadowOf(activity).getNextStartedActivity();
    assertEquals("Share via", chooser.getStringExtra(Intent.EXTRA_TITLE));
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals("text/plain", send.getType());
    assertEquals("subject", send.getStringExtra(Intent.EXTRA_SUBJECT));
    assertEquals("text", send.getStringExtra(Intent.EXTRA_TEXT));

    // A real three-byte temp file lets the test read the shared content back and compare the
    // bytes.
    File image = File.createTempFile("shot", ".png");
    Files.write(image.toPath(), new byte[] {1, 2, 3});
    Native.shareImageFromFile(image.getPath(), "look", "subject", "Share image");
    send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("image/png", send.getType());
    // The image goes out as a content Uri under com.dml.homefolder.provider, with read permission
    // granted. Opening that Uri gives the file's bytes.
    assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
    assertTrue(stream.toString(), stream.toString().startsWith("content://com.dml.homefolder.provider/"));
    try (InputStream in = activity.getContentResolver().openInputStream(stream)) {
      assertArrayEquals(new byte[] {1, 2, 3}, in.readAllBytes());
    }

    // A source file that does not exist makes Native show a toast. The toast appears only after
    // idle().
    Native.shareImageFromFile("/no/such/file.png", "look", "subject", "Share image");
    idle();
    assertEquals("Failed to create a temporary file", ShadowToast.getTextOfLatestToast());

    // Two of the app's activities answer ACTION_SEND text/plain, and Main is listed first. The
    // test expects ShareActivity, so Native does not simply take the first match.
    Intent facebook = new Intent(Intent.ACTION_SEND).setPackage("com.facebook.katana").setType("text/plain").putExtra(Intent.EXTRA_TEXT, "link");
    installApp("com.facebook.katana", facebook, "com.facebook.katana.Main", "com.facebook.katana.ShareActivity");
    Native.shareLinkToFacebook("link");
    assertEquals("com.facebook.katana.ShareActivity", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void inputDialogToastAndPlayServices() {
    // The message appears as the dialog text and the hint on the text field, which is the first
    // child of the dialog's view. Button clicks are sent to Form.
    Native.showInputDialog("Form", "Your name?", "name", "OK", "Cancel");
    idle();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Your name?", shadowOf(dialog).getMessage());
    EditText text = (EditText) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0);
    assertEquals("name", text.getHint());
    text.setText("Ann");
    // Both buttons are clicked on the same dialog. Each one sends the field's current text,
    // positive first, then negative.
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    idle();
    assertEquals(List.of("Form.OnDialogPositive: Ann", "Form.OnDialogNegative: Ann"), messages());

    // An empty negative label hides that button (GONE) rather than showing it blank.
    Native.showInputDialog("Form", "Your name?", "name", "OK", "");
    idle();
    assertEquals(View.GONE, ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());

    Native.toast("Saved");
    // checkGooglePlay shows no toast of its own here: after idle() the latest toast is still
    // Saved.
    Native.checkGooglePlay();
    idle();
    assertEquals("Saved", ShadowToast.getTextOfLatestToast());
  }
}
