/*
 * Checks through the platform ContentResolver that the provider's config URI can be written and
 * then read back byte for byte.
 */
package com.nortetra.adcontrol;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class Ad1ProviderTest {

  @Test
  public void configUriOpensForWritingAndReading() throws Exception {
    final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    final Uri uri = Ad1Provider.getConfigUri(RuntimeEnvironment.getApplication());
    // The write stream is closed before the read opens; openOutputStream uses mode "w", which
    // truncates, and the read must then see exactly 1, 2, 3 and end of stream (-1).
    try (OutputStream out = resolver.openOutputStream(uri)) {
      out.write(new byte[] {1, 2, 3});
    }
    try (InputStream in = resolver.openInputStream(uri)) {
      assertEquals(1, in.read());
      assertEquals(2, in.read());
      assertEquals(3, in.read());
      assertEquals(-1, in.read());
    }
  }
}
