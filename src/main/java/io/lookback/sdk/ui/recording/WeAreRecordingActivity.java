/*
 * Shows a notice that recording is under way; its single button only closes the notice.
 */
package io.lookback.sdk.ui.recording;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import io.lookback.sdk.R;

public class WeAreRecordingActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lookback_activity_we_are_recording);
        ((Button) findViewById(R.id.lookback_perfect_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing reveals whatever screen lies below, since RecordingActivity finishes
                // right after starting this one.
                finish();
            }
        });
    }
}
