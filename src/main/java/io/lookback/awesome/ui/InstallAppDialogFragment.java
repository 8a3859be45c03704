/*
 * Asks whether to install a missing app and, on INSTALL, opens that app's store page. showDialog
 * stores the package and display name in the fragment arguments, which are kept when the fragment
 * is recreated. onCreateDialog reads them back to build both the message and the link. CANCEL only
 * closes the dialog.
 */
package io.lookback.awesome.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Message dialog that allows to start Google play store for other specific
 * Android app.
 */
public class InstallAppDialogFragment extends DialogFragment {

    private static final String APP_NAME = "app-name";
    private static final String APP_PACKAGE = "app-package";

    /**
     * When no display name was given, this falls back to its argument, which onCreateDialog sets
     * to the package name. For example, showDialog(a, "com.example.app", null) gives
     * "'com.example.app' is not installed...".
     */
    private String message(String defaultAppName) {
        String appName = getArguments().getString(APP_NAME);
        if (appName == null) {
            appName = defaultAppName;
        }
        return "'" + appName + "' is not installed. Do you want to install it using Google Play store app?";
    }

    final void openUri(String uriString) {
        Uri uri = Uri.parse(uriString);
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    public static void showDialog(Activity activity, String appPackage, String appName) {
        InstallAppDialogFragment d = new InstallAppDialogFragment();
        Bundle args = new Bundle();
        args.putString(APP_PACKAGE, appPackage);
        args.putString(APP_NAME, appName);
        d.setArguments(args);
        d.show(activity.getFragmentManager(), "install-app-dialog");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        super.onCreateDialog(savedInstanceState);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        final String appPackage = getArguments().getString(APP_PACKAGE);
        builder.setMessage(message(appPackage));
        builder.setPositiveButton("INSTALL", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                try {
                    // Tries the store app's market scheme first. If no activity handles it, the
                    // same details page is opened through its web address instead, which a browser
                    // can show.
                    openUri("market://details?id=" + appPackage);
                } catch (ActivityNotFoundException e) {
                    openUri("https://play.google.com/store/apps/details?id=" + appPackage);
                }
            }
        });
        builder.setNegativeButton("CANCEL", null);

        return builder.create();
    }
}
