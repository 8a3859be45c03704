/*
 * Shows a floating window above other apps while a recording runs. The window shows a message, the
 * time since the overlay was created, a stop button and a close button. Closing collapses it to a
 * small timer window, and tapping the small window expands it again. Each shown view has its own
 * one-thread scheduler, which once a second posts a timer update to the view's UI thread. When the
 * update sees the recorder is no longer recording, it calls destroy. onDestroy holds the teardown
 * for whichever view is shown now, and destroy runs it at most once. show is the entry point that
 * builds the object and displays the main view.
 */
package io.lookback.awesome.ui;

import android.content.Context;
import android.os.Build;
import android.text.format.DateUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import io.lookback.awesome.R;
import io.lookback.sdk.app.GlobalState;
import io.lookback.sdk.record.Recorder;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class RemoteTestOverlay {
    private static final int STATUS_BAR_HEIGHT_IN_DP_PRE_23 = 25;
    private static final int STATUS_BAR_HEIGHT_IN_DP_23 = 24;

    final Context context;
    private final String message;
    /**
     * Worked out once in the constructor; the main view is pushed down by it, while the small view
     * uses 0.
     */
    private final float statusBarHeightAsScreenPercentage;
    /**
     * Fixed when the object is built, so the timer keeps counting across main and small view
     * switches.
     */
    private final long startTime;

    Recorder recorder;
    /**
     * Teardown for the view shown now, which shuts down its scheduler and removes it from the
     * window manager; null when there is nothing to tear down.
     */
    private Runnable onDestroy;

    private RemoteTestOverlay(Context context, String message) {
        // Keeps the application context, which is used for inflating views and getting the window
        // manager.
        this.context = context.getApplicationContext();
        this.message = message;
        this.startTime = System.currentTimeMillis();
        this.statusBarHeightAsScreenPercentage = statusBarSizeAsScreenPercentage(context);
        recorder = GlobalState.globalState().recorderComponent();
    }

    private View inflateView(int layout) {
        return View.inflate(context, layout, null);
    }

    private ScheduledThreadPoolExecutor initializeCounter(View view) {
        TextView txt1 = (TextView) view.findViewById(R.id.txt1);
        // Fills in the timer before the first tick. onDestroy for this view is not set yet, so if
        // recording has already stopped, this first call removes nothing and the next tick does.
        updateUi(txt1);
        return startTimeRefreshing(txt1);
    }

    private static WindowManager.LayoutParams layoutParameters(Context context, float statusBarHeightAsScreenPercentage) {
        WindowManager.LayoutParams windowLayoutParameters = new WindowManager.LayoutParams();
        // Anchors the window in the top end corner; verticalMargin is a fraction of the screen
        // height.
        windowLayoutParameters.gravity = Gravity.END | Gravity.TOP;
        windowLayoutParameters.verticalMargin = statusBarHeightAsScreenPercentage;
        // A system-level window type, so the overlay draws above other apps' windows.
        windowLayoutParameters.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        windowLayoutParameters.width = WindowManager.LayoutParams.WRAP_CONTENT;
        windowLayoutParameters.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // NOT_FOCUSABLE with NOT_TOUCH_MODAL lets touches outside the overlay reach the windows
        // behind it and keeps key input away from it.
        windowLayoutParameters.flags =
                WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR |
                        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        windowLayoutParameters.packageName = context.getPackageName();
        return windowLayoutParameters;
    }

    /** Shows the main overlay window */
    public static void show(Context context, String message) {
        new RemoteTestOverlay(context, message).showMainOverlay();
    }

    private void showView(View view, float statusBarHeightAsScreenPercentage) {
        windowManager().addView(view, layoutParameters(this.context, statusBarHeightAsScreenPercentage));
    }

    private ScheduledThreadPoolExecutor startTimeRefreshing(final TextView txt1) {
        // The scheduler thread may not touch views, so every tick only posts the real update to
        // the TextView's UI thread.
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
        final Runnable updateTextRunnable = new Runnable() {
            @Override public void run() {
                updateUi(txt1);
            }
        };
        executor.scheduleWithFixedDelay(new Runnable() {
            @Override public void run() {
                txt1.post(updateTextRunnable);
            }
        }, 1, 1, TimeUnit.SECONDS);
        return executor;
    }

    private float statusBarHeightInDp() {
        // 25 dp is used before Marshmallow (API 23). API 23 and later get 24 dp.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? STATUS_BAR_HEIGHT_IN_DP_PRE_23 : STATUS_BAR_HEIGHT_IN_DP_23;
    }

    private float statusBarSizeAsScreenPercentage(Context context) {
        Display defaultDisplay = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        defaultDisplay.getMetrics(metrics);
        float displayMetricsDensity = context.getResources().getDisplayMetrics().density;
        // For example, 1920 px at density 3.0 gives 640 dp, and 24 dp / 640 dp = 0.0375 of the
        // screen height.
        float screenHeightInDp = metrics.heightPixels / displayMetricsDensity;
        return statusBarHeightInDp() / screenHeightInDp;
    }

    final void updateUi(TextView txt1) {
        long now = System.currentTimeMillis();
        // Integer division drops partial seconds; 125,999 ms becomes 125 s, which formats as
        // "02:05".
        long elapsedSeconds = (now - startTime) / 1000;
        String formattedTime = DateUtils.formatElapsedTime(elapsedSeconds);
        txt1.setText(formattedTime);
        // Recording can stop elsewhere, for example through the stop button; this check is what
        // removes the overlay afterwards.
        if (!recorder.isRecording()) {
            destroy();
        }
    }

    final WindowManager windowManager() {
        return (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    public void destroy() {
        // Clearing onDestroy after running it makes repeat calls do nothing until another view
        // installs a new teardown.
        if (onDestroy != null) {
            onDestroy.run();
            onDestroy = null;
        }
    }

    public void showMainOverlay() {
        final View view = inflateView(R.layout.remote_test_overlay);
        TextView txtMsg = (TextView) view.findViewById(R.id.msg);
        txtMsg.setMovementMethod(new ScrollingMovementMethod());
        txtMsg.setText(message);
        Button btnStop = (Button) view.findViewById(R.id.btn1);
        ImageButton buttonClose = (ImageButton) view.findViewById(R.id.btn2);
        final ScheduledThreadPoolExecutor executor = initializeCounter(view);
        onDestroy = new Runnable() {
            @Override public void run() {
                executor.shutdown();
                windowManager().removeView(view);
            }
        };
        btnStop.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Only stops the recorder; the overlay goes away on the next tick, when updateUi
                // sees recording has ended.
                recorder.stopRecording(context);
            }
        });
        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The current view and its timer are removed directly and onDestroy is cleared, so
                // the small view's first update cannot remove this view again. showSmallOverlay
                // then installs onDestroy for the small view.
                executor.shutdown();
                windowManager().removeView(view);
                onDestroy = null;
                showSmallOverlay();
            }
        });
        // Added last, after the listeners and teardown are in place.
        showView(view, statusBarHeightAsScreenPercentage);
    }

    public void showSmallOverlay() {
        final View view = inflateView(R.layout.remote_test_overlay_small);
        final ScheduledThreadPoolExecutor executor = initializeCounter(view);
        onDestroy = new Runnable() {
            @Override public void run() {
                executor.shutdown();
                windowManager().removeView(view);
            }
        };
        view.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Mirrors the main view's close button: the teardown is done directly and cleared
                // before showMainOverlay installs the main view's own teardown.
                executor.shutdown();
                windowManager().removeView(view);
                onDestroy = null;
                showMainOverlay();
            }
        });
        // The small view gets no status bar offset and sits right at the top edge.
        showView(view, 0);
    }
}
