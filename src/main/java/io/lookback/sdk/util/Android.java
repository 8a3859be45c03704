package io.lookback.sdk.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import io.lookback.sdk.app.GlobalState;
import io.lookback.sdk.ui.Activities;
import io.lookback.sdk.upload.rest.Size;

public class Android {

    /** Starts the activity as the only one of a new task, so Back cannot return to earlier screens. */
    public static void startActivityAndClearBackStack(Activity activity, Class<? extends Activity> activityClass) {
        Intent intent = new Intent(activity, activityClass);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
    }

    /** Finishes the activity's whole task and removes it from Recents. */
    public static void removeTaskFromRecents(Activity activity) {
        activity.finishAndRemoveTask();
    }

    /** Free bytes on the data partition, where recordings are stored. */
    public static long getAvailableSpace() {
        return new StatFs(Environment.getDataDirectory().getPath()).getAvailableBytes();
    }

    /**
     * True when GlobalState was initialised with the app's own screens rather than
     * Activities.sdkActivities().
     */
    public static boolean isAwesomeMode(Context context) {
        return GlobalState.globalState().activityFor().mainScreen != Activities.sdkActivities().mainScreen;
    }

    public static boolean isNexus10Device() {
        return "Nexus 10".equals(Build.MODEL);
    }

    /** Metrics of the whole default display, system bars included. */
    public static DisplayMetrics defaultDisplayRealMetrics(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(metrics);
        return metrics;
    }

    /** Cross-multiplied in long, so 1920x1080 and 1280x720 match without rounding. */
    public static boolean equalAspectRatio(Size a, Size b) {
        return (long) a.width * b.height == (long) b.width * a.height;
    }
}
