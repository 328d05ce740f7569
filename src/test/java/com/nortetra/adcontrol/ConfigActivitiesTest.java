/*
 * Tests the two answering activities. AdControlConfigActivity, outside the system user, takes
 * ACTION_SEND with the provider URI and a secret; AdControlConfigActivityMP, in the system user,
 * takes the CONFIGURE action with a secret and answers with the provider URI and its grants. Both
 * show the caller's package, still show it after recreation, and store the secret on accept;
 * otherwise they finish with RESULT_CANCELED and an empty secret extra. Callers are set through
 * the shadow's calling package, and signatures come from Signing.
 */
package com.nortetra.adcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.UserManager;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.nortetra.adcontrol.ad1.R;
import com.nortetra.adcontrol.gui.activity.AdControlConfigActivity;
import com.nortetra.adcontrol.gui.activity.AdControlConfigActivityMP;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ConfigActivitiesTest {

  private static final String CONFIGURE = "com.nortetra.adcontrol.ad1.CONFIGURE";

  private final Context context = RuntimeEnvironment.getApplication();
  private final String self = context.getPackageName();

  @Before
  public void setUp() {
    // Every test has a signed app and a differently signed com.stranger, so a refusal for a wrong
    // signature can be told apart from one for a missing caller.
    Signing.signApp();
    Signing.install("com.stranger", Signing.OTHER);
  }

  private void setMainProfile(boolean main) {
    shadowOf((UserManager) context.getSystemService(Context.USER_SERVICE)).setIsSystemUser(main);
  }

  private static Intent intent(String action, Uri data, String secret) {
    final Intent intent = new Intent(action).setData(data);
    // A null secret leaves the extra off entirely, which the no-secret cases rely on.
    return (secret == null) ? intent : intent.putExtra("ad1.con.sec", secret);
  }

  private static <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent,
      String caller) {
    final ActivityController<T> controller = Robolectric.buildActivity(type, intent);
    // The calling package is set before setup because the activities decide during startup; null
    // matches an activity that was not started for a result.
    shadowOf(controller.get()).setCallingPackage(caller);
    return controller.setup();
  }

  private String stored(String key) {
    return PreferenceManager.getDefaultSharedPreferences(context).getString(key, null);
  }

  private static void click(Activity activity, int button) {
    assertTrue(activity.findViewById(button).performClick());
  }

  private static void assertRefused(Activity activity) {
    assertTrue(activity.isFinishing());
    assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    // Every refusal answers with a result intent whose secret extra is the empty string, not a
    // missing extra.
    assertEquals("", shadowOf(activity).getResultIntent().getStringExtra("ad1.con.sec"));
  }

  private void assertShowsCaller(Activity activity) {
    // The message is config_msg formatted with the caller's package, which here is the app's own.
    assertEquals(context.getString(R.string.config_msg, self),
        ((TextView) activity.findViewById(R.id.config_msg)).getText().toString());
  }

  /** Shows the caller, again after recreation, then accepts "secret" and checks it is stored. */
  private Activity acceptAfterRecreation(ActivityController<? extends Activity> controller) {
    assertShowsCaller(controller.get());
    // Checking again on the rebuilt activity shows the caller survives recreation.
    final Activity activity = controller.recreate().get();
    assertShowsCaller(activity);
    click(activity, R.id.config_btn_accept);
    assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    assertEquals("secret", stored("ad1.con.sec"));
    return activity;
  }

  @Test
  public void otherProfileAcceptStoresSecretAndUriAfterRecreation() {
    // Outside the system user, with the app itself as caller and the real provider URI, the
    // request is acceptable.
    setMainProfile(false);
    final Uri uri = Ad1Provider.getConfigUri(context);
    acceptAfterRecreation(
        start(AdControlConfigActivity.class, intent(Intent.ACTION_SEND, uri, "secret"), self));
    // Accepting also stores the sent URI in its string form.
    assertEquals(uri.toString(), stored("ad1.con.uri"));
  }

  @Test
  public void otherProfileCancelAnswersCanceled() {
    setMainProfile(false);
    final Activity activity = start(AdControlConfigActivity.class,
        intent(Intent.ACTION_SEND, Ad1Provider.getConfigUri(context), "secret"), self).get();
    click(activity, R.id.config_btn_cancel);
    assertRefused(activity);
    // Cancel stores nothing, so the key stays unset (null) rather than empty.
    assertNull(stored("ad1.con.sec"));
  }

  @Test
  public void otherProfileWithoutSecretAnswersOkForWritableUri() {
    setMainProfile(false);
    final Activity activity = start(AdControlConfigActivity.class,
        intent(Intent.ACTION_SEND, Ad1Provider.getConfigUri(context), null), self).get();
    // With no secret and a URI that opens, the activity finishes during startup with RESULT_OK and
    // waits for no click.
    assertTrue(activity.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
  }

  @Test
  public void otherProfileRefusals() {
    final Uri uri = Ad1Provider.getConfigUri(context);
    final Intent send = intent(Intent.ACTION_SEND, uri, "secret");
    // Refused in turn: still in the system user, no calling package, a differently signed caller,
    // the CONFIGURE action, and a URI that no provider serves; none of them stores a secret.
    assertRefused(start(AdControlConfigActivity.class, send, self).get());
    setMainProfile(false);
    assertRefused(start(AdControlConfigActivity.class, send, null).get());
    assertRefused(start(AdControlConfigActivity.class, send, "com.stranger").get());
    assertRefused(start(AdControlConfigActivity.class, intent(CONFIGURE, uri, "secret"), self).get());
    assertRefused(start(AdControlConfigActivity.class,
        intent(Intent.ACTION_SEND, Uri.parse("content://nowhere/ad1.cfg"), null), self).get());
    assertNull(stored("ad1.con.sec"));
  }

  @Test
  public void mainProfileAcceptStoresSecretAndGrantsUriAfterRecreation() {
    // The request needs no data URI; the answer supplies the provider URI with read, write and
    // persistable grants.
    final Activity activity = acceptAfterRecreation(
        start(AdControlConfigActivityMP.class, intent(CONFIGURE, null, "secret"), self));
    final Intent answer = shadowOf(activity).getResultIntent();
    assertEquals(Ad1Provider.getConfigUri(context), answer.getData());
    final int grants = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION;
    assertEquals(grants, answer.getFlags() & grants);
  }

  @Test
  public void mainProfileRefusals() {
    final Intent configure = intent(CONFIGURE, null, "secret");
    // Refused in turn: cancel clicked, no caller, a differently signed caller, ACTION_SEND instead
    // of CONFIGURE, no secret extra, and running outside the system user.
    final Activity asked = start(AdControlConfigActivityMP.class, configure, self).get();
    click(asked, R.id.config_btn_cancel);
    assertRefused(asked);
    assertRefused(start(AdControlConfigActivityMP.class, configure, null).get());
    assertRefused(start(AdControlConfigActivityMP.class, configure, "com.stranger").get());
    assertRefused(start(AdControlConfigActivityMP.class,
        intent(Intent.ACTION_SEND, null, "secret"), self).get());
    assertRefused(start(AdControlConfigActivityMP.class, intent(CONFIGURE, null, null), self).get());
    setMainProfile(false);
    assertRefused(start(AdControlConfigActivityMP.class, configure, self).get());
    assertNull(stored("ad1.con.sec"));
  }
}
