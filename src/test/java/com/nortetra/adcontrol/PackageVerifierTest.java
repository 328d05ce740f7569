/*
 * Checks that a verifier built from this app's signature accepts only packages whose signature set
 * equals it exactly, and that failed lookups also end in SecurityException.
 */
package com.nortetra.adcontrol;

import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import util.CallerVerifier;
import util.PackageVerifier;
import util.VerifierFactory;

@RunWith(RobolectricTestRunner.class)
public class PackageVerifierTest {

  private final Context context = RuntimeEnvironment.getApplication();
  private final PackageManager pm = context.getPackageManager();

  @Test
  public void trustsOnlyPackagesSignedLikeThisApp() {
    Signing.signApp();
    Signing.install("com.twin", Signing.APP);
    Signing.install("com.stranger", Signing.OTHER);
    // com.twin.plus holds the app's certificate plus another, so set equality fails even though it
    // contains the trusted one; com.unsigned gets an empty array; com.unknown is never installed
    // and fails in the lookup.
    Signing.install("com.twin.plus", Signing.APP, Signing.OTHER);
    Signing.install("com.unsigned");
    final CallerVerifier verifier = VerifierFactory.create(context);

    // Returning without an exception is the pass for com.twin.
    PackageVerifier.verify(pm, verifier, "com.twin");
    assertThrows(SecurityException.class, () -> PackageVerifier.verify(pm, verifier, "com.stranger"));
    assertThrows(SecurityException.class, () -> PackageVerifier.verify(pm, verifier, "com.twin.plus"));
    assertThrows(SecurityException.class, () -> PackageVerifier.verify(pm, verifier, "com.unsigned"));
    assertThrows(SecurityException.class, () -> PackageVerifier.verify(pm, verifier, "com.unknown"));
  }
}
