/*
 * Handles an invitation link. A headless retained fragment runs an AsyncTask that resolves the
 * link through InvitationHandler off the UI thread, then on the UI thread either stores the
 * resulting test and opens its invitation screen or shows the error. Because the fragment is
 * retained and found again by tag, recreating the activity neither restarts the task nor loses its
 * result, and the task reports only while an activity is attached. Links with tracking parameters
 * skip all this and open the recording screen.
 */
package io.lookback.awesome.ui;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.AsyncTask;
import android.os.Bundle;

import io.lookback.awesome.R;
import io.lookback.awesome.tester.ConfigurationDownloadException;
import io.lookback.awesome.tester.DownloaderException;
import io.lookback.awesome.tester.InvitationHandler;
import io.lookback.awesome.tester.MalformedInvitationUrlException;
import io.lookback.awesome.tester.TestDb;
import io.lookback.awesome.tester.TestDbException;
import io.lookback.awesome.tester.TestInfo;
import io.lookback.sdk.ui.MessageDialog;
import io.lookback.sdk.util.Android;

public class ParseInvitationActivity extends Activity {

    private static final String TASK_FRAGMENT_TAG = "TaskFragment tag";

    public static class TaskFragment extends Fragment {

        /**
         * Set in onAttach and cleared in onDetach, so it is null while the activity is being
         * recreated.
         */
        ParseInvitationActivity activity;
        private static final String URI_ARGUMENT = "URI_ARGUMENT";

        private AddConfigTask task;

        public static TaskFragment newInstance(String uri) {
            TaskFragment f = new TaskFragment();
            Bundle b = new Bundle();
            b.putString(URI_ARGUMENT, uri);
            f.setArguments(b);
            return f;
        }

        public TaskFragment() {
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            // The cast requires the fragment to be added to a ParseInvitationActivity.
            this.activity = (ParseInvitationActivity) getActivity();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Retaining keeps this instance, and so its running task, across activity recreation;
            // onCreate then runs only once, so the download starts once.
            setRetainInstance(true);
            task = new AddConfigTask(this);
            task.execute(getArguments().getString(URI_ARGUMENT));
        }

        @Override
        public void onDetach() {
            super.onDetach();
            activity = null;
        }

        private static class AddConfigTask extends AsyncTask<String, Integer, TestInfo> {

            /**
             * Both fields are volatile because they are written on the background thread and read
             * on the UI thread in onPostExecute.
             */
            private volatile String uriString;
            private volatile String errorMessage;

            final TaskFragment taskFragment;

            AddConfigTask(TaskFragment taskFragment) {
                this.taskFragment = taskFragment;
            }

            @Override
            protected TestInfo doInBackground(String... uri) {
                try {
                    uriString = uri[0];
                    // Returns null when one of the three listed exceptions is caught, with
                    // errorMessage holding its message.
                    return InvitationHandler.handle(uriString);
                } catch (MalformedInvitationUrlException | ConfigurationDownloadException | DownloaderException e) {
                    errorMessage = e.getMessage();
                }
                return null;
            }

            @Override
            protected void onPostExecute(TestInfo info) {
                // A result arriving while no activity is attached is dropped.
                if (taskFragment.activity == null) return;
                if (info != null) {
                    try {
                        taskFragment.activity.addTest(info);
                    } catch (TestDbException e) {
                        MessageDialog.showErrorDialog(taskFragment.activity, e.getMessage(), true);
                    }
                } else {
                    MessageDialog.showErrorDialog(taskFragment.activity, errorMessage, true);
                }
            }
        }
    }

    /**
     * A TestDbException from storing skips the navigation and finish; otherwise finishing removes
     * this screen, so back does not return to it.
     */
    final void addTest(TestInfo info) throws TestDbException {
        TestDb.addTest(getApplicationContext(), info);
        InvitationActivity.start(this, info.configuration.testId);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_parse_invitation);

        String intentUrl = getIntent().getData().toString();
        // Links carrying tracking parameters go straight to RecordingActivity.
        if(intentUrl.contains("utm_source") || intentUrl.contains("google-play")) {
            Android.startActivityAndClearBackStack(this, RecordingActivity.class);
            return;
        }
        FragmentManager fm = getFragmentManager();
        // On recreation the retained fragment is found by tag and reused, so no second task
        // starts.
        TaskFragment taskFragment = (TaskFragment) fm.findFragmentByTag(TASK_FRAGMENT_TAG);
        if (taskFragment == null) {
            taskFragment = TaskFragment.newInstance(intentUrl);
            fm.beginTransaction().add(taskFragment, TASK_FRAGMENT_TAG).commit();
        }

    }
}
