/*
 * Uses standard Base64 with NO_WRAP, so 32 secret bytes become one 44-character string with no
 * newline.
 */
package encoding;

import android.util.Base64;

/**
 * Turns a secret's bytes into the string that the "ad1.con.sec" intent extra carries.
 */
public class SecretEncoder {

  public static String encode(byte[] secret) {
    return Base64.encodeToString(secret, Base64.NO_WRAP);
  }
}
