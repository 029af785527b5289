/*
 * Static logging entry points taking a message and an optional tag; the public enableLog flag, off
 * by default, gates only the exception overload.
 */
package com.jalrolix.log;

public class Logger {
  public static boolean enableLog = false;

  public static final void e(Exception ex) {
    if (enableLog)
      ex.getMessage();
  }

  public static final void i(String msg) {
  }

  public static final void i(String tag, String msg) {
  }

  public static final void d(String msg) {
  }

  public static final void d(String tag, String msg) {
  }


  public static final void e(String msg) {
  }

  public static final void e(String tag, String msg) {
  }
}
