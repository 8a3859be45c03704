/*
 * Shows the recording settings backed by the shared StoredSettings: four on/off options and a
 * screen video quality choice. onCreate looks up the views and removes the crash and exception
 * rows. While a recording runs, it disables the controls and shows an explanation dialog without
 * installing any click handlers; otherwise it wires each row and its switch to toggle the same
 * setting. updateUi copies stored values into the controls and runs on every resume and after each
 * change.
 */
package io.lookback.sdk.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewManager;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;

import io.lookback.sdk.R;
import io.lookback.sdk.app.GlobalState;
import io.lookback.sdk.record.camera.CameraInfoFactory;
import io.lookback.sdk.record.screen.VideoParams;

/** The settings activity; the controls are disabled while recording */
public class SettingsActivity extends Activity {

    private Switch recordFaceSwitch;
    private Switch recordVoiceSwitch;
    private Switch useWifiOnlySwitch;
    private Switch stopWhenScreenOffSwitch;
    private TextView videoQualityValue;

    StoredSettings settings;

    /**
     * Each entry is derived from the one before through withHalfSize, giving the order High,
     * Medium, Low at indices 0, 1 and 2, which getScreenVideoQualityAsNumber and the choice dialog
     * rely on.
     */
    final CharSequence[] createVideoQualityEntries() {
        VideoParams params = VideoParams.screenVideoParams(this);
        String high = "High (" + params.size + ")";

        params = params.withHalfSize();
        String medium = "Medium (" + params.size + ")";

        params = params.withHalfSize();
        String low = "Low (" + params.size + ")";

        return new CharSequence[] {high, medium, low};
    }

    /**
     * A stored value that matches none of the three constants maps to 0, so the High label is
     * shown.
     */
    final int getScreenVideoQualityAsNumber() {
        int index = 0;
        String videoQuality = settings.getScreenVideoQuality();
        if (videoQuality.equals(StoredSettings.SCREEN_VIDEO_QUALITY_HIGH)) { index = 0; }
        else if (videoQuality.equals(StoredSettings.SCREEN_VIDEO_QUALITY_MEDIUM)) { index = 1; }
        else if (videoQuality.equals(StoredSettings.SCREEN_VIDEO_QUALITY_LOW)) { index = 2; }
        return index;
    }


    /**
     * Both a row and its switch get this handler, so tapping either flips the same setting; the
     * new state comes from the stored value, not from the switch, and updateUi then overwrites
     * whatever the switch toggled to.
     */
    private void installHandler(int resourceID, final String property) {
        View button = findViewById(resourceID);
        // The enabled state is read once, at install time; the face switch stays disabled without
        // a front camera, so it gets no handler here.
        if (button.isEnabled()) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean current = settings.getBoolean(property);
                    settings.setBoolean(property, !current);
                    updateUi();
                }
            });
        }
    }

    /**
     * Removes the crash and exception rows from their parents, so those buttons never appear on
     * this screen.
     */
    private void setupCrashButton() {
        View crashButtonLayout = findViewById(R.id.crashButtonLayout);
        ViewManager crashButtonParent = (ViewManager) crashButtonLayout.getParent();
        crashButtonParent.removeView(crashButtonLayout);

        View exceptionButtonLayout = findViewById(R.id.exceptionButtonLayout);
        ViewManager exceptionButtonParent = (ViewManager) exceptionButtonLayout.getParent();
        exceptionButtonParent.removeView(exceptionButtonLayout);
    }

    private void toggleControls(boolean isEnabled) {
        recordVoiceSwitch.setEnabled(isEnabled);
        useWifiOnlySwitch.setEnabled(isEnabled);
        stopWhenScreenOffSwitch.setEnabled(isEnabled);
        videoQualityValue.setEnabled(isEnabled);
        // The face switch is enabled only when it is allowed and a front-facing camera is present.
        recordFaceSwitch.setEnabled(isEnabled && CameraInfoFactory.hasFrontFacingCamera(this));

    }

    final void updateUi() {
        recordFaceSwitch.setChecked(settings.isRecordFaceOn());
        recordVoiceSwitch.setChecked(settings.isRecordVoiceOn());
        useWifiOnlySwitch.setChecked(settings.isUseWifiOnly());
        stopWhenScreenOffSwitch.setChecked(settings.shouldStopRecordingWhenScreenOff());

        // Rebuilds the labels on each call and picks one by the stored quality index, e.g. a LOW
        // setting gives index 2 and the Low label.
        videoQualityValue.setText(createVideoQualityEntries()[getScreenVideoQualityAsNumber()]);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lookback_activity_settings);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // Runs before the other lookups; the removed rows are not referenced afterwards.
        setupCrashButton();

        settings = GlobalState.globalState().settings();
        recordFaceSwitch = (Switch) findViewById(R.id.lookbackRecordFaceSwitch);
        recordVoiceSwitch = (Switch) findViewById(R.id.lookbackRecordVoiceSwitch);
        useWifiOnlySwitch = (Switch) findViewById(R.id.lookbackUseWifiOnlySwitch);
        stopWhenScreenOffSwitch = (Switch) findViewById(R.id.lookbackStopWhenScreenOfSwitch);
        videoQualityValue = (TextView) findViewById(R.id.lookbackScreenvideoQualityValue);

        // Recording state is checked only here, so starting or stopping a recording while the
        // screen is open does not change which handlers exist.
        if (GlobalState.globalState().recorderComponent().isRecording()) {
            toggleControls(false);

            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
            LayoutInflater inflater = getLayoutInflater();
            View alertDialogContent = inflater.inflate(R.layout.lookback_dialog_settings_alert, null);

            Button gotit = (Button) alertDialogContent.findViewById(R.id.lookback_gotit_button);
            alertBuilder.setView(alertDialogContent);
            // The dialog is created before the button listener is set so the listener can capture
            // it as a final local.
            final AlertDialog dialog = alertBuilder.create();
            gotit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        } else {
            toggleControls(true);
            installHandler(R.id.lookbackRecordFace, StoredSettings.RECORD_FACE_OPTION);
            installHandler(R.id.lookbackRecordFaceSwitch, StoredSettings.RECORD_FACE_OPTION);
            installHandler(R.id.lookbackRecordVoice, StoredSettings.RECORD_VOICE_OPTION);
            installHandler(R.id.lookbackRecordVoiceSwitch, StoredSettings.RECORD_VOICE_OPTION);
            installHandler(R.id.lookbackUseWifiOnly, StoredSettings.USE_WIFI_ONLY);
            installHandler(R.id.lookbackUseWifiOnlySwitch, StoredSettings.USE_WIFI_ONLY);
            installHandler(R.id.lookbackStopWhenScreenOf, StoredSettings.STOP_WHEN_SCREEN_OFF);
            installHandler(R.id.lookbackStopWhenScreenOfSwitch, StoredSettings.STOP_WHEN_SCREEN_OFF);

            findViewById(R.id.lookbackScreenvideoQuality).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);

                        builder.setTitle("Screen video quality");
                        // Preselects the current quality in the list.
                        int currentSelection = getScreenVideoQualityAsNumber();
                        builder.setSingleChoiceItems(
                            createVideoQualityEntries(),
                            currentSelection,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int item) {
                                    // Maps the chosen index back to the constants in the same
                                    // order createVideoQualityEntries lists them.
                                    switch(item) {
                                        case 0: settings.setScreenVideoQuality(StoredSettings.SCREEN_VIDEO_QUALITY_HIGH); break;
                                        case 1: settings.setScreenVideoQuality(StoredSettings.SCREEN_VIDEO_QUALITY_MEDIUM); break;
                                        case 2: settings.setScreenVideoQuality(StoredSettings.SCREEN_VIDEO_QUALITY_LOW); break;
                                    }

                                    // A single-choice list has no confirm button here, so the
                                    // dialog closes as soon as an item is picked.
                                    dialog.dismiss();
                                    updateUi();
                                }
                            });

                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Nothing is inflated into the menu here.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int itemId = item.getItemId();
        // The home arrow enabled in onCreate closes the screen; the settings item is consumed with
        // no action, and any other item goes to the base class.
        if (itemId == android.R.id.home) {
            finish();
        } else if (itemId != R.id.lookback_action_settings) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes on each resume so values changed while the screen was hidden are shown.
        updateUi();
    }
}
