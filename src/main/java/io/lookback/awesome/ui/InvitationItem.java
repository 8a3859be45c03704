/*
 * Adapts one stored test to a list row. It reuses or inflates the row view, fills in the app icon,
 * app name and inviter, and wires the start button to open InvitationActivity with this test's id.
 * Both images set their visibility in every branch, and the name is always set. A row reused for
 * another test therefore never keeps what was shown for the previous one.
 */
package io.lookback.awesome.ui;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import io.lookback.awesome.R;
import io.lookback.awesome.tester.Configuration.Inviter;
import io.lookback.awesome.tester.TestInfo;
import io.lookback.awesome.util.Bitmaps;
import io.lookback.sdk.ui.dashboard.Item;

/**
 * A wrapper for presenting test information into a format suitable for the list
 * view. This is kind of invitation view model.
 */
public class InvitationItem implements Item {

    /**
     * Used to inflate rows and as the context from which InvitationActivity is started.
     */
    final Activity activity;
    final TestInfo test;

    public InvitationItem(Activity activity, TestInfo test) {
        this.activity = activity;
        this.test = test;
    }

    public String getId() {
        return test.configuration.testId;
    }

    @Override
    public View getView(View convertView, ViewGroup parent) {
        // A recycled view from the list is reused as it is, and only a null one is inflated.
        // attachToRoot is false because the list adds the row itself.
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.invitation_item, parent, false);
        }

        ImageView imgApp = (ImageView) convertView.findViewById(R.id.app_icon);
        TextView appName = (TextView) convertView.findViewById(R.id.app_name);
        Button start = (Button) convertView.findViewById(R.id.app_start);
        ImageView imgInviter = (ImageView) convertView.findViewById(R.id.image_inviter);
        TextView inviterName = (TextView) convertView.findViewById(R.id.inviter_name);

        // The listener is replaced on each bind, so a reused row starts the test it now shows, not
        // the one it showed before.
        start.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                InvitationActivity.start(activity, test.configuration.testId);
            }
        });

        byte[] appIconBitmap = test.configuration.appIconBitmap;
        if (appIconBitmap != null) {
            // The app icon is decoded with BitmapFactory over the whole array, while the avatar
            // goes through Bitmaps.decodeBitmapFromByteArray.
            imgApp.setImageBitmap(BitmapFactory.decodeByteArray(appIconBitmap, 0, appIconBitmap.length));
            imgApp.setVisibility(View.VISIBLE);
        } else {
            imgApp.setVisibility(View.GONE);
        }

        appName.setText(test.configuration.appName);
        Inviter inv = test.configuration.inviter;
        if (inv != null) {
            inviterName.setText(inv.name);
            byte[] avatarBitmap = inv.avatarBitmap;
            if (avatarBitmap != null) {
                imgInviter.setImageBitmap(Bitmaps.decodeBitmapFromByteArray(avatarBitmap));
                imgInviter.setVisibility(View.VISIBLE);
            } else {
                imgInviter.setVisibility(View.GONE);
            }
        } else {
            // Without an inviter the name shows "?" and the avatar is hidden.
            inviterName.setText("?");
            imgInviter.setVisibility(View.GONE);
        }

        return convertView;
    }

    @Override
    public int getViewType() {
        // Every row uses the same view type, 0, so any recycled row fits any invitation.
        return 0;
    }

}
