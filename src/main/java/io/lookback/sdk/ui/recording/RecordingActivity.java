/*
 * Main recording screen, which starts or stops a recording. Tapping record when idle checks free
 * storage and asks the system for screen-capture permission. onActivityResult then checks the team
 * token, optionally opens the front camera, starts the recorder and finishes the screen. The
 * activity listens on the UI bus only between onResume and onPause, and recorder or settings
 * events refresh the record button, camera toggle and hint text. A separate tips store controls a
 * one-time button tip and a one-time "we are recording" screen.
 */
package io.lookback.sdk.ui.recording;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraAccessException;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.squareup.otto.Subscribe;

import io.lookback.sdk.R;
import io.lookback.sdk.app.GlobalState;
import io.lookback.sdk.record.Recorder;
import io.lookback.sdk.record.RecordingParams;
import io.lookback.sdk.record.camera.CameraInfo;
import io.lookback.sdk.record.camera.CameraInfoFactory;
import io.lookback.sdk.record.screen.VideoParams;
import io.lookback.sdk.ui.MessageDialog;
import io.lookback.sdk.ui.StoredSettings;
import io.lookback.sdk.ui.bus.RecordingStateEvent;
import io.lookback.sdk.ui.bus.UserDataEvent;
import io.lookback.sdk.ui.dashboard.RecordingsActivity;
import io.lookback.sdk.util.Android;

public class RecordingActivity extends Activity {
    /**
     * Intent extra key; AcceptPolicyActivity uses it to forward the token here.
     */
    public static final String TOKEN_PARAM = "token";

    Recorder recorder;

    private ImageButton recordButton;
    private CameraToggleButton cameraButton;
    private HintText hintText;

    private StoredSettings storedSettings;
    private Endpoint endpoint;
    private LinearLayout tip;
    private String token;

    TipsPreferences tipsPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lookback_activity_recording);

        recorder = GlobalState.globalState().recorderComponent();
        storedSettings = GlobalState.globalState().settings();
        endpoint = GlobalState.globalState().endpoint();

        recordButton = (ImageButton) findViewById(R.id.lookback_recordButton);
        recordButton.setOnClickListener(createRecordButtonListener());

        cameraButton = (CameraToggleButton) findViewById(R.id.lookback_cameraButton);
        ImageButton moreButton = (ImageButton) findViewById(R.id.lookback_moreButton);
        moreButton.setOnClickListener(createMoreButtonListener());
        hintText = (HintText) findViewById(R.id.lookback_hintText);

        tip = (LinearLayout) findViewById(R.id.lookback_tip);
        // getPreferences gives a store private to this activity, so the tip flags are kept apart
        // from the shared settings.
        tipsPreferences = new TipsPreferences(getPreferences(Context.MODE_PRIVATE));
        tip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tipsPreferences.setShowRecordButtonTip(false);
                updateTipVisibility();
            }
        });
        updateTipVisibility();
        Intent intent = getIntent();
        token = intent.getStringExtra(TOKEN_PARAM);
        if (token==null) {
            // An explicit token from the intent wins; the endpoint's token is the fallback and may
            // still be null, which onActivityResult reports.
            token = endpoint.getToken();
        }
    }

    final MediaProjectionManager projectionManager() {
        return (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
    }

    private View.OnClickListener createRecordButtonListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any tap on the record button, starting or stopping, hides the record-button tip
                // for good.
                tipsPreferences.setShowRecordButtonTip(false);
                updateTipVisibility();
                if (recorder.isRecording()) {
                    GlobalState.globalState().crashReporter().leaveBreadcrumb("User stopped recording via record button.");
                    recorder.stopRecording(RecordingActivity.this);
                    setRecordButtonState(false);
                } else {
                    // at least 300 MB of free storage are required to record
                    if (Android.getAvailableSpace() < 314572800L) {
                        MessageDialog.showErrorDialog(RecordingActivity.this, "Storage space running out. You need at least " + 300L + "MB" + " to start recording.");
                        return;
                    }
                    GlobalState.globalState().crashReporter().leaveBreadcrumb("User started recording via record button");
                    // The result arrives in onActivityResult; the request code 0 is never checked
                    // there.
                    startActivityForResult(projectionManager().createScreenCaptureIntent(), 0);
                }
            }
        };
    }

    private View.OnClickListener createMoreButtonListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RecordingActivity.this, RecordingsActivity.class);
                startActivity(intent);
            }
        };
    }

    final void setRecordButtonState(boolean recording) {
        recordButton.setImageResource(recording ? R.drawable.lookback_stop : R.drawable.lookback_record);
    }

    /**
     * Shown once: the flag is cleared after the first launch, so later recordings skip this
     * screen.
     */
    private void showWeAreRecordingTip() {
        if (tipsPreferences.getShowWeAreRecording()) {
            startActivity(new Intent(this, WeAreRecordingActivity.class));
            tipsPreferences.setShowWeAreRecording(false);
        }
    }
    final void updateTipVisibility() {
        final boolean shouldShow = tipsPreferences.getShowRecordButtonTip();
        tip.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Registration is paired with onResume, so the @Subscribe methods run only while the
        // screen is in the foreground.
        GlobalState.unregisterFromUiBus(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        GlobalState.registerOnUiBus(this);
        // Refreshes after registering, so changes made while paused still show.
        updateUi();
    }

    private void updateUi() {
        cameraButton.updateUi();
        setRecordButtonState(recorder.isRecording());
        hintText.updateUi();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // With no usable grant, such as a declined prompt, the projection is null and the method
        // does nothing.
        MediaProjection mediaProjection = projectionManager().getMediaProjection(resultCode, data);
        if (mediaProjection != null) {
            // A checked toggle counts only if the device has a front camera, because the toggle is
            // disabled otherwise.
            boolean recordWithCamera = cameraButton.isChecked() && cameraButton.isEnabled();
            if (token==null) {
                MessageDialog.showErrorDialog(this, getString(R.string.lookback_you_need_to_choose_team_first));
                // Each failure branch stops the granted projection so it is not left open without
                // a recording.
                mediaProjection.stop();
            }
            else
            if (token.isEmpty()) {
                MessageDialog.showErrorDialog(this, getString(R.string.lookback_chosen_team_is_missing_team_token));
                mediaProjection.stop();
            }
            else {
                final boolean recordVoice = storedSettings.isRecordVoiceOn();

                final VideoParams screenVideoParams = storedSettings.getScreenVideoParams();

                CameraInfo cameraInfo = null;
                if (recordWithCamera) {
                    try {
                        cameraInfo = CameraInfoFactory.frontFacingCameraInfo(this);
                    } catch (CameraAccessException e) {
                        MessageDialog.showErrorDialog(this, "Cannot open front facing camera: " + e.getMessage());
                        mediaProjection.stop();
                        return;
                    }
                }

                // Builds the recording from the stored screen settings, the optional camera, the
                // voice flag, the token and the endpoint's email and upload address.
                final RecordingParams recordingParams = new RecordingParams(screenVideoParams, cameraInfo, recordVoice, true, token, endpoint.getUserEmail(), endpoint.getUploadApiUrl(), null, "");
                recorder.startRecording(mediaProjection, recordingParams);
                showWeAreRecordingTip();
                // The screen closes once recording starts; the tip screen started just before it
                // stays on top.
                finish();
            }
        }
    }

    @Subscribe
    public void updateRecordButton(RecordingStateEvent event) {
        // Recorder state events redraw the record button, so it also changes when recording stops
        // from elsewhere.
        updateUi();
    }

    @Subscribe
    public void updateUserData(UserDataEvent event) {
        updateUi();
    }

}
