package io.lookback.awesome.ui;

import android.app.Activity;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import io.lookback.awesome.R;

/**
 * The terms text of the signup screen holds its links as HTML anchors in the string resource.
 */
public class Agreements {

    /**
     * Makes the links in the activity's signup_agreements text open when tapped.
     */
    public static void configureWebLinks(Activity activity) {
        final TextView agreements = (TextView) activity.findViewById(R.id.signup_agreements);
        agreements.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
