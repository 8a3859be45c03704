/*
 * Screen shown after a test. It reads a test id from its launching intent, loads that test from
 * TestDb and shows the inviter's name and avatar. start is the way to launch it with the id extra.
 * onCreate shows an error dialog instead when the extra is missing or when the lookup throws
 * TestDbException. The home button removes the task from recents and opens the recordings screen
 * through Android.startActivityAndClearBackStack.
 */
package io.lookback.awesome.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import io.lookback.awesome.R;
import io.lookback.awesome.tester.Configuration;
import io.lookback.awesome.tester.TestDb;
import io.lookback.awesome.tester.TestDbException;
import io.lookback.awesome.util.Bitmaps;
import io.lookback.sdk.ui.MessageDialog;
import io.lookback.sdk.util.Android;

public class ThanksForTestingActivity extends Activity {

// Constants

    public static final String TEST_ID_PARAM = "test-id-param";

// API

    public static void start(final Activity from, final String testId) {
        // The id travels as a string extra under TEST_ID_PARAM, which onCreate reads back.
        final Intent intent = new Intent(from, ThanksForTestingActivity.class);
        intent.putExtra(TEST_ID_PARAM, testId);
        from.startActivity(intent);
    }

// Lifecycle

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_thanks_testing);

        final ImageView avatarView = (ImageView) findViewById(R.id.avatar);
        final TextView inviterNameView = (TextView) findViewById(R.id.inviter_name);
        final Button homeButton = (Button) findViewById(R.id.home_button);
        // The home button is wired before the id check, so it still works when loading fails and
        // onCreate returns early.
        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                Android.removeTaskFromRecents(ThanksForTestingActivity.this);
                Android.startActivityAndClearBackStack(ThanksForTestingActivity.this, RecordingsActivity.class);
            }
        });

        // Load inviter info.
        final String testId = getIntent().getStringExtra(TEST_ID_PARAM);

        if (testId == null) {
            // Returns right after the dialog, so no database lookup is attempted without an id.
            MessageDialog.showErrorDialog(this, "Missing 'testId' param.", true);
            return;
        }

        try {
            final Configuration.Inviter inviter =
                    TestDb.getTest(getApplicationContext(), testId).configuration.inviter;
            // A null inviter hides only the name line, and the avatar view keeps its layout
            // visibility.
            if (inviter != null) {
                // For an inviter named "Team lead", the line reads "Team lead says:".
                inviterNameView.setText(inviter.name + " says:");
                final byte[] avatarBytes = inviter.avatarBitmap;
                // Missing avatar bytes hide only the image and keep the name line.
                if (avatarBytes != null) {
                    final Bitmap bitmap =
                            Bitmaps.decodeBitmapFromByteArray(avatarBytes);
                    avatarView.setImageBitmap(bitmap);
                } else {
                    avatarView.setVisibility(View.GONE);
                }
            } else {
                inviterNameView.setVisibility(View.GONE);
            }
        } catch (TestDbException e) {
            // Only TestDbException is caught here, and the screen stays open behind the error
            // dialog.
            MessageDialog.showErrorDialog(this, "'Test' not found in DB.", true);
        }
    }
}
