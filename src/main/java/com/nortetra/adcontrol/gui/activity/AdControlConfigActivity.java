/*
 * Answers the main profile's send request from a non-main profile. handleIntent checks the
 * profile, the intent, the calling package and its verification, and the ACTION_SEND action, then
 * reads the secret extra and the data URI. With a non-empty secret the activity waits for the
 * user. Accept stores the secret and, if writable, the URI in the application and returns
 * RESULT_OK; cancel finishes with RESULT_CANCELED. Without a secret it succeeds at once only for a
 * writable content URI. The secret, URI and displayed message are saved, so a recreated activity
 * resumes without repeating the checks.
 */
package com.nortetra.adcontrol.gui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.nortetra.adcontrol.Ad1Application;
import com.nortetra.adcontrol.ad1.R;

import java.io.OutputStream;

import util.CallerVerifier;
import util.Logger;
import util.PackageVerifier;
import util.VerifierFactory;

public class AdControlConfigActivity extends AppCompatActivity {

  private final Logger logger = new Logger("ad1.ac");

  private TextView messageView;

  private CallerVerifier callerVerifier;

  /**
   * Set by handleIntent or restored from saved state, and read by the accept button. A non-empty
   * configSecret means the user must confirm.
   */
  private String configSecret;
  private Uri configUri;

  private static final String KEY_SECRET = "ad1.con.sec";
  private static final String KEY_URI = "ad1.con.uri";
  private static final String KEY_MESSAGE = "ad1.con.msg";

  private void handleIntent(Intent intent) {

    // Cleared first so that a rejected or repeated intent from onNewIntent leaves no values from
    // the previous one.
    configSecret = null;
    configUri = null;

    // Runs outside the main profile only; AdControlConfigActivityMP makes the opposite check.
    if (Ad1Application.getInstance().isMainProfile()) {
      finishWithError("cannot configure plugin in main profile");
      return;
    }

    if (intent == null) {
      finishWithError("intent is null");
      return;
    }

    // getCallingPackage is null unless the activity was started for a result, so a plain
    // startActivity is rejected here.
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

    // Shows the verified caller's package name in the confirmation message.
    messageView.setText(String.format(
        getResources().getString(R.string.config_msg),
        caller
    ));

    if (Intent.ACTION_SEND.equals(intent.getAction())) {
      final Bundle extras = intent.getExtras();
      if (extras != null) {
        // A missing key yields an empty secret, and no extras at all leave it null. Both count as
        // no secret below.
        configSecret = extras.getString(KEY_SECRET, "");
      }
      configUri = intent.getData();
    } else {
      finishWithError("invalid intent");
      return;
    }

    // with a secret the user has to confirm first
    if ((configSecret != null) && !configSecret.isEmpty()) {
      return;
    }

    // Without a secret, success needs a writable content URI, and nothing is stored on this path.
    if ((configUri != null) && isUriWritable(configUri)) {
      finishWithSuccess();
      return;
    }

    finishWithError("URI method failed");
  }

  /**
   * Logs the message and returns RESULT_CANCELED with an empty secret extra.
   */
  void finishWithError(String message) {

    logger.log(message);

    final Intent intent = new Intent();
    intent.putExtra(KEY_SECRET, "");

    setResult(RESULT_CANCELED, intent);
    finish();
  }

  void finishWithSuccess() {

    final Intent intent = new Intent();
    setResult(RESULT_OK, intent);
    finish();
  }

  /**
   * Probes write access by opening an output stream and closing it at once. A non-content scheme,
   * a null stream or any exception counts as not writable.
   */
  boolean isUriWritable(Uri uri) {
    if (uri == null) {
      return false;
    }

    if (!"content".equals(uri.getScheme())) {
      return false;
    }

    try {
      final OutputStream os = getContentResolver().openOutputStream(uri);
      if (os != null) {
        os.close();
        return true;
      }
    } catch (Throwable ignored) {
    }

    return false;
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

        // Each value is stored only if usable, and the result is RESULT_OK either way.
        if ((configSecret != null) && !configSecret.isEmpty()) {
          Ad1Application.getInstance().setConnectionSecret(configSecret);
        }

        if (isUriWritable(configUri)) {
          Ad1Application.getInstance().setConfigUri(configUri);
        }

        finishWithSuccess();
      }
    });

    // A fresh start runs the checks in handleIntent. A recreated instance restores its saved
    // values without rerunning them.
    if (savedInstanceState == null) {
      handleIntent(getIntent());
    } else {
      configSecret = savedInstanceState.getString(KEY_SECRET);
      if (configSecret == null) {
        configSecret = "";
      }

      final String uriStr = savedInstanceState.getString(KEY_URI);
      if (uriStr != null) {
        configUri = Uri.parse(uriStr);
      }

      final String msg = savedInstanceState.getString(KEY_MESSAGE);
      messageView.setText(msg);
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    // Drops the view and the received values once the activity is destroyed.
    messageView = null;
    configSecret = null;
    configUri = null;
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Runs the whole check sequence again for the new intent, replacing earlier values.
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

    if (configUri != null) {
      outState.putString(KEY_URI, configUri.toString());
    }
    if (messageView != null) {
      outState.putString(KEY_MESSAGE, messageView.getText().toString());
    }
  }
}
