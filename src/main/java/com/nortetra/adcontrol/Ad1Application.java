/*
 * Keeps the running application reachable through a static field set in onCreate, owns one
 * SecretGenerator for the whole process, and stores the connection secret and config URI as
 * strings in the default shared preferences under "ad1.con.sec" and "ad1.con.uri".
 */
package com.nortetra.adcontrol;

import android.app.Application;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.UserManager;
import android.preference.PreferenceManager;

public class Ad1Application extends Application {

  /**
   * Null until onCreate runs, so getInstance must not be called before the platform has created
   * the application.
   */
  private static Ad1Application instance;

  private final SecretGenerator secretGenerator = new SecretGenerator();

  public static Ad1Application getInstance() {
    return instance;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    instance = this;
  }

  /**
   * True when the app runs in the device's main user, asked on each call.
   */
  public boolean isMainProfile() {
    return ((UserManager) getSystemService(USER_SERVICE)).isSystemUser();
  }

  public SecretGenerator getSecretGenerator() {
    return secretGenerator;
  }

  public void setConnectionSecret(String secret) {
    getSettings().edit().putString("ad1.con.sec", secret).apply();
  }

  public void setConfigUri(Uri uri) {
    getSettings().edit().putString("ad1.con.uri", uri.toString()).apply();
  }

  private SharedPreferences getSettings() {
    return PreferenceManager.getDefaultSharedPreferences(this);
  }
}
