/*
 * Each generate call draws 32 fresh bytes from the one SecureRandom that the instance keeps for
 * its lifetime.
 */
package com.nortetra.adcontrol;

import java.security.SecureRandom;

/**
 * Makes the random connection secret that AdControlActivity shares with the other instance.
 */
public class SecretGenerator {

  private static final int SECRET_BYTES = 32;

  private final SecureRandom random = new SecureRandom();

  public byte[] generate() {
    final byte[] secret = new byte[SECRET_BYTES];
    random.nextBytes(secret);
    return secret;
  }
}
