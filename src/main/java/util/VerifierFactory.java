/*
 * Reads this app's own signatures through PackageVerifier, so a failed lookup of the app throws
 * SecurityException instead of returning a verifier.
 */
package util;

import android.content.Context;

public class VerifierFactory {

  /**
   * A verifier that trusts the signing certificates of this app.
   */
  public static CallerVerifier create(Context context) {
    return new CallerVerifier(
        PackageVerifier.getSignatures(context.getPackageManager(), context.getPackageName())
    );
  }
}
