/*
 * Passes lifecycle events from a LifecycleOwner to a KeyboardState: ON_RESUME calls its onStart,
 * ON_PAUSE its onStop and ON_DESTROY its onDestroy, and all other events do nothing. Calls made
 * for the any-event pass return at once. When a MethodCallsLogger is given, each call runs only if
 * approveCall allows that method name, so a receiver method runs at most once per dispatch.
 */
package com.jalrolix.mochasdknew.util;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class KeyboardState_LifecycleAdapter implements GeneratedAdapter {
  public final KeyboardState mReceiver;
  public KeyboardState_LifecycleAdapter(KeyboardState receiver) {
    this.mReceiver = receiver;
  }
  @Override
  public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny, MethodCallsLogger logger) {
    boolean hasLogger = logger != null;
    if (onAny) {
      return;
    }
    if (event == Lifecycle.Event.ON_RESUME) {
      if (!hasLogger || logger.approveCall("onStart", 1)) {
        mReceiver.onStart();
      }
      return;
    }
    if (event == Lifecycle.Event.ON_PAUSE) {
      if (!hasLogger || logger.approveCall("onStop", 1)) {
        mReceiver.onStop();
      }
      return;
    }
    if (event == Lifecycle.Event.ON_DESTROY) {
      if (!hasLogger || logger.approveCall("onDestroy", 1)) {
        mReceiver.onDestroy();
      }
      return;
    }
  }
}
