/*
 * Puts fixed signatures into Robolectric's shadow package manager: signApp fills the app package's
 * own entry, which VerifierFactory reads, and install adds other packages with any number of
 * signatures, including none.
 */
package com.nortetra.adcontrol;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import org.robolectric.RuntimeEnvironment;

/**
 * Gives packages signing certificates in Robolectric's package manager, which has none by itself.
 */
final class Signing {

  static final Signature APP = new Signature("0a0b0c");
  static final Signature OTHER = new Signature("0d0e0f");

  static void signApp() {
    // The package name is written out here and must equal the test application's package for
    // VerifierFactory to see this signature.
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
        .getInternalMutablePackageInfo("com.nortetra.adcontrol.ad1").signatures =
        new Signature[] {APP};
  }

  static void install(String packageName, Signature... signatures) {
    final PackageInfo info = new PackageInfo();
    info.packageName = packageName;
    info.signatures = signatures;
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
  }
}
