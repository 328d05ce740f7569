/*
 * Lets the user connect a plugin: the configure menu item opens a confirmation dialog, and the
 * dialog's OK button runs sendConfigIntent. That method generates and stores an encoded connection
 * secret, verifies the package, and launches a chooser with the secret as an extra. In the main
 * profile the chooser carries a send intent with the provider's config URI and grant flags; in
 * other profiles it carries a custom configure action. The result callback clears the stored
 * secret on any non-OK outcome, stores the returned URI outside the main profile, and shows a
 * success or failure toast. The saved instance state records whether the dialog was open, so it
 * can reopen after recreation.
 */
package com.nortetra.adcontrol.gui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.nortetra.adcontrol.Ad1Application;
import com.nortetra.adcontrol.Ad1Provider;
import com.nortetra.adcontrol.ad1.R;

import encoding.SecretEncoder;
import util.CallerVerifier;
import util.Logger;
import util.PackageVerifier;
import util.VerifierFactory;

public class AdControlActivity extends AppCompatActivity {

  private final Logger logger = new Logger("ad1.a");

  private CallerVerifier callerVerifier;
  /**
   * True from just before the dialog is shown until it is dismissed by either button or back.
   * onSaveInstanceState stores it so onCreate can reopen the dialog after recreation.
   */
  private boolean dialogShown = false;

  /**
   * Registered as a field initializer because androidx requires registration before the activity
   * reaches the started state. Every launch in sendConfigIntent delivers its outcome here.
   */
  private final ActivityResultLauncher<Intent> resultLauncher = registerForActivityResult(
      new ActivityResultContracts.StartActivityForResult(),
      new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
          if (result == null) {
            return;
          }
          if (result.getResultCode() != RESULT_OK) {
            // Any non-OK result overwrites the secret stored by sendConfigIntent with an empty
            // string. This covers the user backing out of the chooser and a configuration screen
            // finishing with RESULT_CANCELED.
            Ad1Application.getInstance().setConnectionSecret("");
          } else {
            // outside the main profile the plugin answers with the URI to use
            if (!Ad1Application.getInstance().isMainProfile()) {
              final Intent intent = result.getData();
              // Either the result intent or its data may be missing; the stored URI is then left
              // unchanged.
              final Uri uri = (intent != null) ? intent.getData() : null;
              if (uri != null) {
                Ad1Application.getInstance().setConfigUri(uri);
              }
            }
          }

          showResultToast(result.getResultCode() == RESULT_OK);
        }
      }
  );

  private static final String KEY_DLG_SHOWN = "ad1.con.dlg";

  /**
   * Expects callerVerifier to have been set by onCreate. Every failure here ends in a failure
   * toast rather than an exception.
   */
  private void sendConfigIntent() {

    // The encoded string is stored in the application before launch and is also sent under
    // ad1.con.sec, the key both configuration activities read.
    final String secret = SecretEncoder.encode(Ad1Application.getInstance().getSecretGenerator().generate());

    Ad1Application.getInstance().setConnectionSecret(secret);

    final String packageName = getPackageName();

    try {
      // Any Throwable from verification aborts before an intent is built or launched.
      PackageVerifier.verify(getPackageManager(), callerVerifier, packageName);
    } catch (Throwable e) {

      logger.error("unauthorized", e);
      showResultToast(false);
      return;
    }

    final Intent intent;
    if (Ad1Application.getInstance().isMainProfile()) {
      // the main profile shares its provider URI with the plugin
      intent = new Intent(Intent.ACTION_SEND);
      // The grant flags let the receiver read and write the provider URI, and the persistable flag
      // lets it take lasting access. setPackage limits resolution to components under this app's
      // own package name.
      intent.setDataAndType(Ad1Provider.getConfigUri(this), "application/octet-stream");
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
      intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
      intent.setPackage(packageName);
    } else {
      // This intent has no data or package, so the chooser offers any app handling the action. The
      // URI comes back in the result data instead.
      intent = new Intent("com.nortetra.adcontrol.ad1.CONFIGURE");
    }
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    if (secret != null) {
      intent.putExtra("ad1.con.sec", secret);
    }

    try {
      final Intent chooser = Intent.createChooser(
          intent,
          getResources().getString(R.string.plugin_chooser_title)
      );
      // Falls back to the bare intent if no chooser was built. Launching through resultLauncher
      // routes the outcome to the callback above.
      resultLauncher.launch((chooser != null)
          ? chooser
          : intent
      );
    } catch (Throwable e) {
      // Covers a missing matching activity as well as any other launch failure.
      logger.error("cannot send intent", e);
      showResultToast(false);
    }
  }

  /**
   * OK starts sendConfigIntent and cancel only dismisses. The dismiss listener clears dialogShown
   * for either button.
   */
  private void showConfigDialog() {

    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.config_dialog_title);
    builder.setMessage(R.string.config_dialog_msg);
    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialogInterface, int i) {
        sendConfigIntent();
      }
    });
    builder.setNegativeButton(android.R.string.cancel, null);
    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialog) {
        dialogShown = false;
      }
    });

    dialogShown = true;
    builder.show();
  }

  private void showResultToast(boolean success) {
    final Toast toast = Toast.makeText(
        this,
        getResources().getString(
            success
                ? R.string.config_succeeded
                : R.string.config_failed
        ),
        Toast.LENGTH_LONG
    );
    toast.show();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Created before anything can call sendConfigIntent, including the dialog reopened below.
    callerVerifier = VerifierFactory.create(getApplicationContext());

    setContentView(R.layout.activity_adcontrol);

    if (savedInstanceState != null) {
      if (savedInstanceState.getBoolean(KEY_DLG_SHOWN, false)) {
        showConfigDialog();
      }
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_control_overflow, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    final int itemId = item.getItemId();
    // Only the configure item is handled here; every other item goes to the superclass.
    if (itemId == R.id.control_configure) {
      showConfigDialog();
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    outState.putBoolean(KEY_DLG_SHOWN, dialogShown);
  }
}
