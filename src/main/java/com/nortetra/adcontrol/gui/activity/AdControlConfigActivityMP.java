/*
 * Main-profile counterpart of the configuration screen, answering the custom configure action sent
 * from other profiles. handleIntent checks the profile, the intent, the calling package and the
 * action, then keeps the secret extra; any request without a non-empty secret is refused. On
 * accept the secret is stored in the application, and the result returns the provider's config URI
 * with read, write and persistable grants. Cancel and every failed check return RESULT_CANCELED
 * with an empty secret extra. The secret and message text survive recreation through the saved
 * instance state.
 */
package com.nortetra.adcontrol.gui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.nortetra.adcontrol.Ad1Application;
import com.nortetra.adcontrol.Ad1Provider;
import com.nortetra.adcontrol.ad1.R;

import util.CallerVerifier;
import util.Logger;
import util.PackageVerifier;
import util.VerifierFactory;

public class AdControlConfigActivityMP extends AppCompatActivity {

  private final Logger logger = new Logger("ad1.acmp");

  private TextView messageView;

  private CallerVerifier callerVerifier;

  private String configSecret;

  private static final String KEY_SECRET = "ad1.con.sec";
  private static final String KEY_MESSAGE = "ad1.con.msg";

  private void handleIntent(Intent intent) {

    // Cleared so a rejected intent arriving through onNewIntent keeps no earlier secret.
    configSecret = null;

    // Runs in the main profile only, the inverse of AdControlConfigActivity's check.
    if (!Ad1Application.getInstance().isMainProfile()) {
      finishWithError("cannot configure plugin in restricted profile");
      return;
    }

    if (intent == null) {
      finishWithError("intent is null");
      return;
    }

    final String caller = getCallingPackage();
    if ((caller == null) || caller.isEmpty()) {
      finishWithError("unidentified caller");
      return;
    }

    try {
      PackageVerifier.verify(getPackageManager(), callerVerifier, caller);
    } catch (Throwable e) {
      finishWithError("unauthorized: " + e.getMessage());
      return;
    }

    messageView.setText(String.format(
        getResources().getString(R.string.config_msg),
        caller
    ));

    // Only the custom configure action is accepted. It carries a secret but no URI, since this
    // side supplies the URI itself.
    if ("com.nortetra.adcontrol.ad1.CONFIGURE".equals(intent.getAction())) {
      final Bundle extras = intent.getExtras();
      if (extras != null) {
        configSecret = extras.getString(KEY_SECRET, "");
      }
    } else {
      finishWithError("invalid intent");
      return;
    }

    // with a secret the user has to confirm first
    if ((configSecret != null) && !configSecret.isEmpty()) {
      return;
    }

    // Reached when the extras are absent or the secret is empty.
    finishWithError("no config data");
  }

  void finishWithError(String message) {

    logger.log(message);

    final Intent intent = new Intent();
    intent.putExtra(KEY_SECRET, "");

    setResult(RESULT_CANCELED, intent);
    finish();
  }

  /**
   * Returns the provider's config URI in the result data with grant flags. This is the shape
   * AdControlActivity's callback reads outside the main profile.
   */
  void finishWithUriGrant() {

    final Intent intent = new Intent();
    intent.setDataAndType(Ad1Provider.getConfigUri(this), "application/octet-stream");
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);

    setResult(RESULT_OK, intent);
    finish();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    callerVerifier = VerifierFactory.create(getApplicationContext());

    setContentView(R.layout.activity_adcontrol_config);

    messageView = findViewById(R.id.config_msg);

    final Button cancelBtn = findViewById(R.id.config_btn_cancel);
    final Button acceptBtn = findViewById(R.id.config_btn_accept);

    cancelBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finishWithError("user rejected");
      }
    });

    acceptBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        // The secret is stored only when non-empty; the URI grant is returned regardless.
        if ((configSecret != null) && !configSecret.isEmpty()) {
          Ad1Application.getInstance().setConnectionSecret(configSecret);
        }

        finishWithUriGrant();
      }
    });

    if (savedInstanceState == null) {
      handleIntent(getIntent());
    } else {
      // Restoring skips handleIntent, so the verification done by the earlier instance is not
      // repeated.
      configSecret = savedInstanceState.getString(KEY_SECRET);
      if (configSecret == null) {
        configSecret = "";
      }

      final String msg = savedInstanceState.getString(KEY_MESSAGE);
      messageView.setText(msg);
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    // Drops the view and the received secret once the activity is destroyed.
    messageView = null;
    configSecret = null;
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Reruns every check for the new intent, replacing the earlier secret.
    handleIntent(intent);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // A null secret is saved as empty, matching the restore path in onCreate.
    if (configSecret == null) {
      configSecret = "";
    }

    outState.putString(KEY_SECRET, configSecret);

    if (messageView != null) {
      outState.putString(KEY_MESSAGE, messageView.getText().toString());
    }
  }
}
