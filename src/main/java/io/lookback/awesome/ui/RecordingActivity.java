/*
 * Drives a screen that starts and stops a screen recording through a shared recorder. Tapping
 * record while idle checks for 300 MB of free space and then asks the system for screen capture
 * permission. The answer comes back in onActivityResult, which checks the team token, optionally
 * looks up the front camera, starts the recorder and closes the screen. Tapping record while
 * recording stops it at once. onResume registers on the UI bus, redraws the controls and takes a
 * wake lock, and onPause undoes the bus registration and the wake lock, so bus events only reach
 * this screen while it is in the foreground.
 */
package io.lookback.awesome.ui;

import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraAccessException;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.squareup.otto.Subscribe;

import io.lookback.awesome.R;
import io.lookback.awesome.app.GlobalAppState;
import io.lookback.sdk.app.GlobalState;
import io.lookback.sdk.record.Recorder;
import io.lookback.sdk.record.RecordingParams;
import io.lookback.sdk.record.base.ComponentException;
import io.lookback.sdk.record.camera.CameraInfo;
import io.lookback.sdk.record.camera.CameraInfoFactory;
import io.lookback.sdk.record.screen.TouchesRecorder;
import io.lookback.sdk.record.screen.VideoParams;
import io.lookback.sdk.ui.MessageDialog;
import io.lookback.sdk.ui.StoredSettings;
import io.lookback.sdk.ui.bus.RecordingStateEvent;
import io.lookback.sdk.ui.bus.UserDataEvent;
import io.lookback.sdk.ui.recording.CameraToggleButton;
import io.lookback.sdk.ui.recording.Endpoint;
import io.lookback.sdk.ui.recording.HintText;
import io.lookback.sdk.ui.recording.TipsPreferences;
import io.lookback.sdk.ui.recording.WeAreRecordingActivity;
import io.lookback.sdk.util.Android;

public class RecordingActivity extends WithNavigationDrawerActivity {

    /**
     * Shared recorder taken from global state in onCreate; its isRecording result decides both
     * what the record button does and which icon it shows.
     */
    Recorder recorder;

    TipsPreferences tipsPreferences;

    /**
     * Created on the first onResume and kept for the life of the activity; it is held only between
     * onResume and onPause.
     */
    PowerManager.WakeLock wakeLock = null;

    private StoredSettings storedSettings;
    private ImageButton recordButton;
    private CameraToggleButton cameraButton;
    private LinearLayout tip;
    private Endpoint endpoint;
    private HintText hintText;

    private View.OnClickListener createMoreButtonListener() {
        return new View.OnClickListener() {
            @Override public void onClick(View view) {
                // Opens the navigation drawer from the start edge.
                drawer.openDrawer(Gravity.START);
            }
        };
    }

    /**
     * Set up the recordButton that we use to control recordings.<br>
     * Requests screen capture permission to start a recording.
     * Dismisses the tip_record hint.
     */
    private View.OnClickListener createRecordButtonListener() {
        return new View.OnClickListener() {
            @Override public void onClick(View view) {
                // Any tap on record turns the record tip off for good in preferences, before
                // either branch runs.
                tipsPreferences.setShowRecordButtonTip(false);
                updateTipVisibility();
                if (recorder.isRecording()) {
                    // Stop recording
                    GlobalState.globalState().crashReporter().leaveBreadcrumb("User stopped recording via record button.");
                    recorder.stopRecording(RecordingActivity.this);
                    // The icon is switched at once rather than waiting for a bus event; a later
                    // RecordingStateEvent redraws it again through updateUi.
                    setRecordButtonState(false);
                } else {
                    // 300 * 1024 * 1024 = 314,572,800, which still fits in int arithmetic before
                    // widening to long; the message divides it back to show "300MB".
                    long requiredSpaceBytes = 300 * 1024 * 1024;
                    if (Android.getAvailableSpace() < requiredSpaceBytes) {
                        MessageDialog.showErrorDialog(RecordingActivity.this,
                                "Storage space running out. You need at least " + requiredSpaceBytes / (1024 * 1024) + "MB to start recording.");
                        return;
                    }
                    // Start recording
                    GlobalState.globalState().crashReporter().leaveBreadcrumb("User started recording via record button");
                    // The user's answer arrives in onActivityResult; request code 0 is not checked
                    // there, so any result handled by this activity is treated as this request.
                    Intent request = projectionManager().createScreenCaptureIntent();
                    startActivityForResult(request, 0);
                }
            }
        };
    }

    final MediaProjectionManager projectionManager() {
        return (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
    }

    private void removeTouches() {
        try {
            // Stops touch recording through a fresh TouchesRecorder for this activity; a
            // ComponentException only prints its stack trace and onCreate goes on.
            new TouchesRecorder(this).stop();
        } catch (ComponentException e) {
            e.printStackTrace();
        }
    }

    final void setRecordButtonState(boolean recording) {
        recordButton.setImageResource(recording ? R.drawable.lookback_stop : R.drawable.lookback_record);
    }

    private void showWeAreRecordingTip() {
        // The explanation screen appears at most once, because the preference is cleared right
        // after launching it.
        if (tipsPreferences.getShowWeAreRecording()) {
            startActivity(new Intent(this, WeAreRecordingActivity.class));
            tipsPreferences.setShowWeAreRecording(false);
        }
    }

    final void updateTipVisibility() {
        // GONE also removes the tip from the layout instead of just hiding it.
        tip.setVisibility(tipsPreferences.getShowRecordButtonTip() ? View.VISIBLE : View.GONE);
    }

    private void updateUi() {
        cameraButton.updateUi();
        setRecordButtonState(recorder.isRecording());
        hintText.updateUi();
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // getMediaProjection returns null when the user refused capture (result code other than
        // RESULT_OK), and then nothing is started.
        MediaProjection projection = projectionManager().getMediaProjection(resultCode, data);
        if (projection == null)
            return;

        // The front camera is used only when the toggle is both checked and enabled.
        boolean frontFacingCamera = cameraButton.isChecked() && cameraButton.isEnabled();
        String teamToken = endpoint.getToken();
        // A null token and an empty token show different messages. In both cases, and when the
        // front camera cannot be opened, the granted projection is stopped so that it is not left
        // running.
        if (teamToken == null) {
            MessageDialog.showErrorDialog(this, getString(R.string.lookback_you_need_to_choose_team_first));
            projection.stop();
        } else if (teamToken.isEmpty()) {
            MessageDialog.showErrorDialog(this, getString(R.string.lookback_chosen_team_is_missing_team_token));
            projection.stop();
        } else {
            boolean isVoiceOn = storedSettings.isRecordVoiceOn();
            VideoParams params = storedSettings.getScreenVideoParams();
            // Stays null when the front camera is not wanted, and that null is passed into
            // RecordingParams.
            CameraInfo cameraInfo = null;
            if (frontFacingCamera) {
                try {
                    cameraInfo = CameraInfoFactory.frontFacingCameraInfo(this);
                } catch (CameraAccessException e) {
                    MessageDialog.showErrorDialog(this, "Cannot open front facing camera: " + e.getMessage());
                    projection.stop();
                    return;
                }
            }
            // Screen video settings, camera info and the voice flag come from stored settings;
            // token, user email and upload URL come from the endpoint.
            RecordingParams p = new RecordingParams(
                    params, cameraInfo, isVoiceOn, true,
                    teamToken, endpoint.getUserEmail(), endpoint.getUploadApiUrl(), null, null);
            recorder.startRecording(projection, p);
            showWeAreRecordingTip();
            // The activity closes once recording has started, so a later visit builds it again
            // through onCreate.
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_recording);
        super.onCreate(savedInstanceState);

        recorder = GlobalState.globalState().recorderComponent();
        storedSettings = GlobalState.globalState().settings();
        endpoint = GlobalState.globalState().endpoint();

        recordButton = (ImageButton) findViewById(R.id.record_button);
        recordButton.setOnClickListener(createRecordButtonListener());
        cameraButton = (CameraToggleButton) findViewById(R.id.camera);
        ImageButton moreButton = (ImageButton) findViewById(R.id.more_button);
        moreButton.setOnClickListener(createMoreButtonListener());
        hintText = (HintText) findViewById(R.id.hint_text);

        tip = (LinearLayout) findViewById(R.id.tip_record);
        // Tip flags are kept in this activity's private preferences.
        tipsPreferences = new TipsPreferences(getPreferences(Context.MODE_PRIVATE));
        tip.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                tipsPreferences.setShowRecordButtonTip(false);
                updateTipVisibility();
            }
        });
        updateTipVisibility();

        // A signed-in user with no chosen team is sent to the team chooser with the back stack
        // cleared; onCreate still runs on and calls removeTouches.
        if (GlobalAppState.globalAppState().localData().getCredentials() != null &&
                GlobalAppState.globalAppState().localData().getChosenTeam() == null) {
            Android.startActivityAndClearBackStack(this, ChooseTeamActivity.class);
        }
        removeTouches();
    }

    @Override protected void onDestroy() {
        super.onDestroy();
    }

    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume so that bus events are not handled while
        // paused.
        GlobalState.unregisterFromUiBus(this);
        // The screen may go dark again while this screen is not shown; onResume acquires it again.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    @SuppressWarnings("deprecation")
    public void onResume() {
        super.onResume();
        GlobalState.registerOnUiBus(this);
        updateUi();

        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // prevent screen to go black
        if (wakeLock == null) {
            // FULL_WAKE_LOCK keeps the screen and keyboard lights on; it is a deprecated flag,
            // hence the suppression on onResume.
            wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "LookBackWake");
        }
        if (wakeLock != null) {
            // Acquired with no timeout; wake locks are reference counted by default, so each
            // acquire here is matched by the single release in onPause.
            wakeLock.acquire();
        }
    }

    /**
     * A change in recording state redraws the camera toggle, record icon and hint.
     */
    @Subscribe public void updateRecordButton(RecordingStateEvent e) {
        updateUi();
    }

    /**
     * User data changes get the same full redraw as recording state changes.
     */
    @Subscribe public void updateUserData(UserDataEvent e) {
        updateUi();
    }
}
