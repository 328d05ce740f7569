/*
 * Wraps android.util.Log with a fixed tag: log writes at info level, and error writes at error
 * level with the throwable's stack trace.
 */
package util;

import android.util.Log;

public class Logger {

  private final String tag;

  public Logger(String tag) {
    this.tag = tag;
  }

  public void log(String message) {
    Log.i(tag, message);
  }

  public void error(String message, Throwable e) {
    Log.e(tag, message, e);
  }
}
