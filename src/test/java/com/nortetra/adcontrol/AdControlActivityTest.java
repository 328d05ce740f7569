/*
 * Drives AdControlActivity under Robolectric through its overflow-menu configure dialog and checks
 * what it sends and stores. In the system user it sends the provider URI with read, write and
 * persistable grants and a fresh secret to its own package; in another profile it sends the
 * CONFIGURE action and stores the URI that comes back; with an unsigned app it sends nothing.
 * Answers are fed in through receiveResult and judged by the stored preferences and the latest
 * toast.
 */
package com.nortetra.adcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.UserManager;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AlertDialog;

import com.nortetra.adcontrol.ad1.R;
import com.nortetra.adcontrol.gui.activity.AdControlActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AdControlActivityTest {

  private final Context context = RuntimeEnvironment.getApplication();

  /**
   * setup runs the activity through create, start, resume and visible, which builds the options
   * menu that configure clicks.
   */
  private ActivityController<AdControlActivity> start() {
    final Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    return Robolectric.buildActivity(AdControlActivity.class, launch).setup();
  }

  /** Opens the dialog from the overflow menu, presses OK and gives what was sent, if anything. */
  private static IntentForResult configure(AdControlActivity activity) {
    assertTrue(shadowOf(activity).clickMenuItem(R.id.control_configure));
    final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Idling the main looper runs whatever the click posted, so a start that was posted becomes
    // visible to getNextStartedActivityForResult, which returns null when nothing started.
    shadowOf(Looper.getMainLooper()).idle();
    return shadowOf(activity).getNextStartedActivityForResult();
  }

  /**
   * Null means the key was never written, unlike the empty string that a cleared secret leaves.
   */
  private String stored(String key) {
    return PreferenceManager.getDefaultSharedPreferences(context).getString(key, null);
  }

  @Test
  public void launcherShowsConfigureInOverflowMenu() {
    final AdControlActivity activity = start().get();
    assertTrue(activity.getApplication() instanceof Ad1Application);
    assertNotNull(activity.getSupportActionBar());
    assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.control_configure));
  }

  @Test
  public void mainProfileSendsProviderUriAndSecretToItself() {
    // Robolectric gives the app no signatures, so without signApp every check fails, as
    // unverifiedOwnPackageSendsNothing shows.
    Signing.signApp();
    final AdControlActivity activity = start().get();
    final IntentForResult sent = configure(activity);
    // The send is wrapped in a chooser, so the real intent is read from the chooser's
    // EXTRA_INTENT.
    assertEquals(Intent.ACTION_CHOOSER, sent.intent.getAction());
    final Intent intent = sent.intent.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, intent.getAction());
    assertEquals(context.getPackageName(), intent.getPackage());
    assertEquals(Ad1Provider.getConfigUri(context), intent.getData());
    assertEquals("application/octet-stream", intent.getType());
    // Masking with the expected flags checks that all three grants are set while allowing other
    // flags.
    final int grants = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION;
    assertEquals(grants, intent.getFlags() & grants);
    final String secret = intent.getStringExtra("ad1.con.sec");
    assertFalse(secret.isEmpty());
    // The secret is stored before any answer arrives, and an OK answer with no data leaves it
    // unchanged.
    assertEquals(secret, stored("ad1.con.sec"));

    shadowOf(activity).receiveResult(sent.intent, Activity.RESULT_OK, null);
    assertEquals(secret, stored("ad1.con.sec"));
    assertEquals(context.getString(R.string.config_succeeded), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void canceledAnswerClearsSecret() {
    Signing.signApp();
    final AdControlActivity activity = start().get();
    final IntentForResult sent = configure(activity);
    shadowOf(activity).receiveResult(sent.intent, Activity.RESULT_CANCELED, null);
    // A canceled answer overwrites the secret with an empty string instead of removing it, so
    // stored gives "" and not null.
    assertEquals("", stored("ad1.con.sec"));
    assertEquals(context.getString(R.string.config_failed), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void otherProfileSendsConfigureAndStoresAnsweredUri() {
    Signing.signApp();
    // Leaving the system user switches the request to the CONFIGURE action; Robolectric resets
    // this setting between tests.
    shadowOf((UserManager) context.getSystemService(Context.USER_SERVICE)).setIsSystemUser(false);
    final AdControlActivity activity = start().get();
    final IntentForResult sent = configure(activity);
    final Intent intent = sent.intent.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("com.nortetra.adcontrol.ad1.CONFIGURE", intent.getAction());
    // The request carries the same secret that was stored locally.
    assertEquals(stored("ad1.con.sec"), intent.getStringExtra("ad1.con.sec"));

    final Uri uri = Uri.parse("content://com.nortetra.adcontrol.ad1.config/config/ad1.cfg");
    shadowOf(activity).receiveResult(sent.intent, Activity.RESULT_OK, new Intent().setData(uri));
    assertEquals(uri.toString(), stored("ad1.con.uri"));
    assertEquals(context.getString(R.string.config_succeeded), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void unverifiedOwnPackageSendsNothing() {
    // No signApp here, so the app's own package fails verification, nothing starts, and the
    // failure toast shows.
    final AdControlActivity activity = start().get();
    assertNull(configure(activity));
    assertEquals(context.getString(R.string.config_failed), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void dialogReopensAfterRecreationAndCancelClosesIt() {
    // recreate destroys and rebuilds the activity as a configuration change does; the open dialog
    // must come back after the first recreation and stay closed after the second, once cancelled.
    final ActivityController<AdControlActivity> controller = start();
    assertTrue(shadowOf(controller.get()).clickMenuItem(R.id.control_configure));

    controller.recreate();
    final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(dialog.isShowing());

    controller.recreate();
    assertFalse(ShadowDialog.getLatestDialog().isShowing());
  }
}
