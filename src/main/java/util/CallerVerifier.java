/*
 * Holds the trusted signatures as a set and compares a package's whole signature set against it,
 * so order and duplicates in the arrays do not matter, but any extra or missing certificate fails.
 */
package util;

import android.content.pm.Signature;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Trusts a package signed with exactly the signing certificates that it was made with, those of
 * this app. With none, it trusts nothing.
 */
public class CallerVerifier {

  private final Set<Signature> trusted;

  CallerVerifier(Signature[] trusted) {
    this.trusted = toSet(trusted);
  }

  /**
   * Returns when the signatures are the trusted ones, else throws a SecurityException.
   */
  public void check(String packageName, Signature[] signatures) {
    // Example: trusted {A} rejects both {A, B} and {}; the emptiness test comes first because an
    // empty trusted set would otherwise equal an unsigned package's empty set.
    if (trusted.isEmpty() || !trusted.equals(toSet(signatures))) {
      throw new SecurityException(packageName + " is not signed like this app");
    }
  }

  private static Set<Signature> toSet(Signature[] signatures) {
    return (signatures == null)
        ? Collections.<Signature>emptySet()
        : new HashSet<>(Arrays.asList(signatures));
  }
}
