/*
 * Shows one stored test invitation and walks the tester through what must happen before recording:
 * the app under test must be installed, the privacy policy accepted, and screen capture granted.
 * doNextStep checks these in that order and stops at the first unmet one, either showing a dialog
 * or starting an activity for a result. onActivityResult records the outcome, then either
 * re-enters doNextStep or starts recording. Once recording starts, the app under test is launched,
 * an overlay with the test message follows shortly after, and this activity finishes.
 */
package io.lookback.awesome.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraAccessException;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import io.lookback.awesome.R;
import io.lookback.awesome.tester.Configuration.Inviter;
import io.lookback.awesome.tester.TestDb;
import io.lookback.awesome.tester.TestDbException;
import io.lookback.awesome.tester.TestInfo;
import io.lookback.awesome.util.Bitmaps;
import io.lookback.sdk.app.GlobalState;
import io.lookback.sdk.record.Recorder;
import io.lookback.sdk.record.RecordingParams;
import io.lookback.sdk.record.camera.CameraInfo;
import io.lookback.sdk.record.camera.CameraInfoFactory;
import io.lookback.sdk.record.screen.VideoParams;
import io.lookback.sdk.ui.MessageDialog;
import io.lookback.sdk.ui.recording.AcceptPolicyActivity;

/**
 * Presents a message invitation to be able to record screen of your Android
 * application.
 */
public class InvitationActivity extends Activity {

    /**
     * The request codes tell onActivityResult which of the two started activities has returned.
     */
    private static final int REQUEST_CODE_ACCEPT_POLICY = 1;
    private static final int REQUEST_CODE_CONFIGURE_SCREEN_RECORDING = 2;
    public static final String TEST_ID_PARAM = "test-id-param";
    private Recorder recorder;
    private TestInfo test;
    /**
     * Kept in a field so the delayed overlay can still show it after this activity has finished.
     */
    String testMessage;
    /**
     * Held only in memory and not saved in the instance state, so a new instance of the activity
     * asks for the policy again.
     */
    private boolean userAcceptedPrivacyPolicy;

    /**
     * An app counts as installed only if the package manager returns a launch intent for it. An
     * installed package with no launchable activity is therefore treated as missing.
     */
    private boolean isAppInstalled(String pkgName) {
        return launchIntent(pkgName) != null;
    }

    private Intent launchIntent(String pkgName) {
        PackageManager pm = getPackageManager();
        return pm.getLaunchIntentForPackage(pkgName);
    }

    private MediaProjectionManager projectionManager() {
        return (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
    }

    /**
     * The worker thread only waits about one second. The Handler, created here on the calling main
     * thread, then runs the overlay back on that thread. The application context is used because
     * the activity finishes right after this call. An interrupt ends the wait early, and the
     * overlay is then posted at once.
     */
    private void showRemoteTestingOverlay(final Context appContext) {
        final Handler handler = new Handler();
        Thread t = new Thread() {

            @Override
            public void run() {
                try {
                    sleep(1000);
                } catch (InterruptedException ex) {
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        RemoteTestOverlay.show(appContext, testMessage);
                    }
                });
            }
        };
        t.start();
    }

    public static void start(Activity activity, String testId) {
        Intent intent = new Intent(activity, InvitationActivity.class);
        intent.putExtra(TEST_ID_PARAM, testId);
        activity.startActivity(intent);
    }

    private void startAppUnderTest(String pkgName) {
        if (pkgName != null) {
            Intent intent = launchIntent(pkgName);
            if (intent != null) {
                startActivity(intent);
            }
        }
    }

    /**
     * Returns false without recording in two cases. The first is when no projection is obtained,
     * which happens when the capture request was not granted. The second is when the device has a
     * front camera that cannot be opened; an error dialog is then shown. Devices without a front
     * camera record with a null camera info.
     */
    private boolean startRecording(int code, Intent configIntent) {
        MediaProjectionManager projectionManager = projectionManager();
        MediaProjection mediaProjection = projectionManager.getMediaProjection(code, configIntent);
        if (mediaProjection != null) {
            CameraInfo cameraInfo = null;
            boolean shouldFaceCamera = CameraInfoFactory.hasFrontFacingCamera(this);
            VideoParams videoParams = GlobalState.globalState().settings().getScreenVideoParams();
            if (shouldFaceCamera) {
                try {
                    cameraInfo = CameraInfoFactory.frontFacingCameraInfo(this);
                } catch (CameraAccessException e) {
                    MessageDialog.showErrorDialog(this, "Cannot open front facing camera: " + e.getMessage());
                    return false;
                }
            }

            // The team token, endpoint, tester email and test id all come from the stored test
            // configuration. The last RecordingParams argument is passed as null.
            String teamToken = test.configuration.teamToken;
            String endpoint = test.configuration.endpoint;
            String testerEmail = test.configuration.testerEmail;
            String testId = test.configuration.testId;
            // Audio is always recorded and the recording indicator is not shown.
            boolean audioRecording = true;
            boolean showRecordingIndicator = false;
            RecordingParams params = new RecordingParams(videoParams, cameraInfo, audioRecording, showRecordingIndicator, teamToken, testerEmail, endpoint, testId, null);
            recorder.startRecording(mediaProjection, params);
            return true;
        }
        return false;
    }

    /**
     * Each call starts again from the top and stops at the first unmet condition, so it is called
     * again after each successful result. An ongoing recording blocks every step. A null package
     * name skips the install check entirely.
     */
    public void doNextStep() {
        if (recorder.isRecording()) {
            MessageDialog.showErrorDialog(this, "Lookback is already recording. Stop it from notification drawer.");
            return;
        }

        String pkgName = test.configuration.packageName;
        if (pkgName != null && !isAppInstalled(pkgName)) {
            InstallAppDialogFragment.showDialog(this, pkgName, test.configuration.appName);
            return;
        }

        if (!userAcceptedPrivacyPolicy) {
            Intent intent = new Intent(this, AcceptPolicyActivity.class);
            startActivityForResult(intent, REQUEST_CODE_ACCEPT_POLICY);
            return;
        }

        MediaProjectionManager projectionManager = projectionManager();
        // The system capture-permission screen returns its result code and data, and
        // onActivityResult passes both to startRecording.
        Intent intent = projectionManager.createScreenCaptureIntent();
        startActivityForResult(intent, REQUEST_CODE_CONFIGURE_SCREEN_RECORDING);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_ACCEPT_POLICY) {
            // A cancelled policy screen leaves the flag false, and the tester must press Next
            // again.
            if (resultCode == RESULT_OK) {
                userAcceptedPrivacyPolicy = true;
                doNextStep();
            }
        }
        if (requestCode == REQUEST_CODE_CONFIGURE_SCREEN_RECORDING) {
            // Only a successful start leads on. Otherwise the activity stays open for another
            // attempt. The app under test is launched first, and the overlay follows about a
            // second later.
            if (startRecording(resultCode, data)) {
                startAppUnderTest(test.configuration.packageName);
                showRemoteTestingOverlay(getApplicationContext());
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.invitation_activity);
        recorder = GlobalState.globalState().recorderComponent();

        final ImageView imageInviter = (ImageView) findViewById(R.id.image_inviter);
        final TextView inviter = (TextView) findViewById(R.id.inviter);
        final TextView message = (TextView) findViewById(R.id.message);
        message.setMovementMethod(new ScrollingMovementMethod());
        Button next = (Button) findViewById(R.id.next);
        Button cancel = (Button) findViewById(R.id.cancel);
        next.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                doNextStep();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Without an id, or when TestDb has no such test, an error dialog is shown and the rest of
        // the view setup is skipped.
        String id = getIntent().getStringExtra(TEST_ID_PARAM);
        if (id == null) {
            MessageDialog.showErrorDialog(this, "Missing 'testId' param.", true);
            return;
        }

        try {
            test = TestDb.getTest(getApplicationContext(), id);
            testMessage = test.configuration.message;
            message.setText(testMessage);
            Inviter inv = test.configuration.inviter;

            // With an inviter, " says:" is appended to the name, and the avatar is hidden when it
            // has no bitmap. With no inviter, only the name view is hidden.
            if (inv != null) {
                inviter.setText(inv.name + " says:");
                byte[] avatarBitmap = inv.avatarBitmap;
                if (avatarBitmap != null) {
                    imageInviter.setImageBitmap(Bitmaps.decodeBitmapFromByteArray(avatarBitmap));
                } else {
                    imageInviter.setVisibility(View.GONE);
                }
            } else {
                inviter.setVisibility(View.GONE);
            }
        } catch (TestDbException e) {
            MessageDialog.showErrorDialog(this, "'Test' not found in DB.", true);
        }
    }
}
