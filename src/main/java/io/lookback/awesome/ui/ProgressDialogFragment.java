/*
 * Shows an indeterminate, cancelable spinner dialog with a message. The message travels in the
 * fragment's arguments bundle, which the framework restores when it recreates the fragment through
 * the no-argument constructor.
 */
package io.lookback.awesome.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.os.Bundle;

public class ProgressDialogFragment extends DialogFragment {

    private static final String MESSAGE_ARGUMENT = "message";

    private static ProgressDialogFragment newInstance(String message) {
        ProgressDialogFragment f = new ProgressDialogFragment();
        Bundle b = new Bundle();
        b.putString(MESSAGE_ARGUMENT, message);
        f.setArguments(b);
        return f;
    }

    public static ProgressDialogFragment showProgressDialog(Activity activity, String message) {
        // Returns null instead of showing anything, so callers must check for null before
        // dismissing.
        if (activity.isFinishing()) {
            // don't show progress messages if the activity has finished
            return null;
        }
        ProgressDialogFragment f = newInstance(message);
        f.show(activity.getFragmentManager(), "progress");
        return f;
    }

    public ProgressDialogFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        // The title is empty and the message comes from the arguments; because it is cancelable,
        // the back key can dismiss it without the caller being told.
        ProgressDialog dialog = new ProgressDialog(getActivity(), getTheme());
        dialog.setTitle("");
        dialog.setMessage(getArguments().getString(MESSAGE_ARGUMENT));
        dialog.setIndeterminate(true);
        dialog.setCancelable(true);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        return dialog;
    }
}
