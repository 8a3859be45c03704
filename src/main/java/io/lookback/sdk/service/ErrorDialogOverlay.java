/*
 * Shows a title-and-message error panel straight through the window manager rather than inside an
 * activity, so any context, such as a service, can raise it. showErrorDialog inflates the layout,
 * wires the OK button to remove that same view, and adds it with centered, dimmed system-alert
 * parameters.
 */
package io.lookback.sdk.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.TextView;

import io.lookback.sdk.R;

public class ErrorDialogOverlay {

    private static View inflateErrorDialogView(final Context context, String title, String message) {
        // The application context is used so the inflated overlay keeps no reference to an
        // activity; the null root is fine because addView supplies the layout parameters.
        @SuppressLint("InflateParams")
        View contents = View.inflate(context.getApplicationContext(), R.layout.lookback_overlay, null);

        TextView titleTextView = (TextView)contents.findViewById(R.id.lookback_title);
        titleTextView.setText(title);

        TextView messageTextView = (TextView)contents.findViewById(R.id.lookback_message);
        messageTextView.setText(message);

        return contents;
    }

    private static LayoutParams layoutParameters(final Context context) {
        LayoutParams params = new LayoutParams();
        params.gravity = Gravity.CENTER;
        // A system-alert window draws above other apps and needs the SYSTEM_ALERT_WINDOW
        // permission, or the window manager refuses addView.
        params.type = LayoutParams.TYPE_SYSTEM_ALERT;
        params.width = LayoutParams.WRAP_CONTENT;
        params.height = LayoutParams.WRAP_CONTENT;
        params.flags = LayoutParams.FLAG_DIM_BEHIND;
        // Takes effect only because FLAG_DIM_BEHIND is set; 0.90 darkens almost everything behind
        // the panel.
        params.dimAmount = 0.90f;
        params.packageName = context.getPackageName();
        return params;
    }

    public static void showErrorDialog(final Context context, String title, String message) {
        final WindowManager windowManager = windowManager(context);
        final View view = inflateErrorDialogView(context, title, message);
        Button okButton = (Button)view.findViewById(R.id.lookback_okButton);
        okButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removing the captured view is the only way the overlay goes away; it has no
                // timeout or back-key handling.
                windowManager.removeView(view);
            }
        });

        windowManager.addView(view, layoutParameters(context));
    }

    private static WindowManager windowManager(Context context) {
        return (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
    }
}
