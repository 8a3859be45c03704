/*
 * Shows one alert dialog at a time with a title, a message and a single OK button, optionally
 * finishing the host activity when the dialog goes away. The static messageDialog tracks the
 * current instance: newInstance dismisses it, builds a new one with texts and close flag in the
 * fragment arguments, and removes any fragment tagged DIALOG_TAG before show adds the new one
 * under that tag. The host activity is kept between onAttach and onDetach so dismissal can finish
 * it.
 */
package io.lookback.sdk.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Bundle;

import io.lookback.sdk.R;

public class MessageDialog extends DialogFragment {

    /**
     * Static and shared across activities; the button handlers dismiss whatever this points to,
     * which is the most recently created dialog.
     */
    static MessageDialog messageDialog;

    private static final String CLOSE_ACTIVITY_ARGUMENT = "closeActivity";

    public static final String DIALOG_TAG = "MessageDialog-tag";

    private static final String MESSAGE_PARAM = "message";
    private static final String TITLE_PARAM = "title";

    // The activity the dialog is attached to; it is finished on dismiss when the dialog was asked to close it.
    Activity activity;

    /**
     * With closeActivity set, OK finishes the activity and dismisses; onDismiss then finishes it
     * again, which has no further effect.
     */
    private DialogInterface.OnClickListener createPositiveButtonAction() {
        boolean closeActivity = getArguments().getBoolean(CLOSE_ACTIVITY_ARGUMENT);
        if (closeActivity) {
            return new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (activity != null) activity.finish();
                    if (messageDialog != null) messageDialog.dismiss();
                }
            };
        } else {
            return new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (messageDialog != null) messageDialog.dismiss();
                }
            };
        }
    }

    /**
     * Texts and flag go in the arguments bundle because the framework restores it when it
     * recreates the fragment, unlike constructor fields.
     */
    public static MessageDialog newInstance(Activity parent, String title, String message, boolean closeActivity) {
        if (messageDialog != null) {
            messageDialog.dismiss();
        }

        messageDialog = new MessageDialog();

        Bundle args = new Bundle();
        args.putString(TITLE_PARAM, title);
        args.putString(MESSAGE_PARAM, message);
        args.putBoolean(CLOSE_ACTIVITY_ARGUMENT, closeActivity);
        messageDialog.setArguments(args);

        messageDialog.removePrevious(parent);

        return messageDialog;
    }

    public static void show(Activity activity, String title, String message, boolean closeOnClose) {
        // A finishing activity gets no dialog, since it would be torn down at once.
        if (!activity.isFinishing()) {
            newInstance(activity, title, message, closeOnClose).show(activity.getFragmentManager(), DIALOG_TAG);
        }
    }

    public static void showErrorDialog(Activity activity, String message) {
        showErrorDialog(activity, message, false);
    }

    public static void showErrorDialog(Activity activity, String message, boolean closeActivity) {
        show(activity, "Error", message, closeActivity);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The base result is discarded; the dialog built below is what gets shown.
        super.onCreateDialog(savedInstanceState);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getArguments().getString(TITLE_PARAM));
        builder.setMessage(getArguments().getString(MESSAGE_PARAM));
        builder.setPositiveButton(R.string.lookback_ok, createPositiveButtonAction());

        return builder.create();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.activity = null;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Covers every way of dismissing the dialog, not just the OK button. The base class
        // removes the fragment, so the dialog does not come back when the activity is recreated.
        super.onDismiss(dialog);
        // Reads the flag from the arguments rather than a field, so it still holds after the
        // fragment is recreated.
        if (getArguments().getBoolean(CLOSE_ACTIVITY_ARGUMENT)) {
            if (activity != null) activity.finish();
        }
    }

    /**
     * commit is applied later on the main thread, so this removal runs before the add queued by
     * show, in that order.
     */
    public void removePrevious(Activity activity) {
        if (activity != null && activity.getFragmentManager() != null) {
            FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
            Fragment prev = activity.getFragmentManager().findFragmentByTag(DIALOG_TAG);
            if (prev != null) ft.remove(prev);
            ft.commit();
        }
    }
}
