/*
 * Reads an installed package's signatures through the PackageManager and hands them to a
 * CallerVerifier, turning an unknown package name into a SecurityException so that callers handle
 * one failure type.
 */
package util;

import android.content.pm.PackageManager;
import android.content.pm.Signature;

public class PackageVerifier {

  /**
   * Returns when the installed package is signed as the verifier trusts, else throws a
   * SecurityException that says why.
   */
  public static void verify(PackageManager pm, CallerVerifier verifier, String packageName) {
    verifier.check(packageName, getSignatures(pm, packageName));
  }

  static Signature[] getSignatures(PackageManager pm, String packageName) {
    try {
      // A null signatures array reaches CallerVerifier, which treats it as an empty set and so
      // refuses it.
      return pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
    } catch (PackageManager.NameNotFoundException e) {
      throw new SecurityException("unknown package " + packageName);
    }
  }
}
