package io.lookback.sdk.record.screen;

import android.content.Context;
import android.provider.Settings;

import io.lookback.sdk.record.base.Component;
import io.lookback.sdk.record.base.ComponentException;

/**
 * Makes the system draw touches on screen while recording, through the "show_touches" system
 * setting (needs the permission to write settings).
 */
public class TouchesRecorder implements Component {

  private static final String SHOW_TOUCHES = "show_touches";

  private final Context context;

  public TouchesRecorder(Context context) {
    this.context = context;
  }

  public static TouchesRecorder startTouchesRecorder(Context context) throws ComponentException {
    TouchesRecorder recorder = new TouchesRecorder(context);
    recorder.showTouches(true);
    return recorder;
  }

  private void showTouches(boolean show) throws ComponentException {
    try {
      Settings.System.putInt(context.getContentResolver(), SHOW_TOUCHES, show ? 1 : 0);
    } catch (SecurityException | IllegalArgumentException e) {
      throw new ComponentException("Cannot change the show touches setting: " + e.getMessage(), e);
    }
  }

  @Override
  public void stop() throws ComponentException {
    showTouches(false);
  }
}
