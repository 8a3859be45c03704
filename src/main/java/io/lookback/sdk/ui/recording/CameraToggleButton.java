/*
 * A toggle for front-camera recording that stores its state in the shared settings. It is disabled
 * when the device has no front-facing camera. Each click writes the new state, and updateUi reads
 * the stored value back.
 */
package io.lookback.sdk.ui.recording;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ToggleButton;

import io.lookback.sdk.app.GlobalState;
import io.lookback.sdk.record.camera.CameraInfoFactory;
import io.lookback.sdk.ui.StoredSettings;

public class CameraToggleButton extends ToggleButton {
    /**
     * The same settings object that HintText and RecordingActivity read the face-recording flag
     * from.
     */
    final StoredSettings storedSettings = GlobalState.globalState().settings();

    public CameraToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // disable if no front facing camera available
        setEnabled(CameraInfoFactory.hasFrontFacingCamera(context));

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // ToggleButton flips its checked state before the click listener runs, so this is
                // already the new value.
                final boolean checked = isChecked();
                GlobalState.globalState().crashReporter().leaveBreadcrumb("User clicked cameraButton setting it to = " + checked);
                storedSettings.setRecordFace(isChecked());
            }
        });
    }

    /**
     * Called when the screen resumes, so the toggle shows the stored choice even if another screen
     * changed it.
     */
    public void updateUi() {
        setChecked(storedSettings.isRecordFaceOn());
    }
}
