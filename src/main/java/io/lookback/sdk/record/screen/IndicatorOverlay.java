package io.lookback.sdk.record.screen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import io.lookback.sdk.record.base.Component;

/**
 * A small red dot floating over other apps while recording; tapping it opens the main screen.
 * It needs the permission to draw over other apps.
 */
public class IndicatorOverlay implements Component {

  private static final int SIZE_DP = 24;

  private final WindowManager windowManager;
  private final View view;

  private IndicatorOverlay(WindowManager windowManager, View view) {
    this.windowManager = windowManager;
    this.view = view;
  }

  public static IndicatorOverlay createIndicatorOverlay(Context context,
                                                        final Class<? extends Activity> mainScreen) {
    final Context appContext = context.getApplicationContext();
    GradientDrawable dot = new GradientDrawable();
    dot.setShape(GradientDrawable.OVAL);
    dot.setColor(Color.RED);

    View view = new View(appContext);
    view.setBackground(dot);
    view.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        appContext.startActivity(new Intent(appContext, mainScreen)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
      }
    });

    int size = (int) (SIZE_DP * appContext.getResources().getDisplayMetrics().density);
    WindowManager.LayoutParams params = new WindowManager.LayoutParams(size, size,
        WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
    params.gravity = Gravity.TOP | Gravity.START;

    WindowManager windowManager = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
    windowManager.addView(view, params);
    return new IndicatorOverlay(windowManager, view);
  }

  @Override
  public void stop() {
    windowManager.removeView(view);
  }
}
