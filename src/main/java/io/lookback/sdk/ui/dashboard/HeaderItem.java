/*
 * Dashboard list row that shows a single title. It reuses a recycled view when one is given and
 * reports view type 1, which keeps it apart from recording rows, which use 0.
 */
package io.lookback.sdk.ui.dashboard;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.lookback.sdk.R;

public class HeaderItem implements Item {
    private final Activity activity;
    private final String title;

    public HeaderItem(final Activity activity, final String title) {
        this.activity = activity;
        this.title = title;
    }

    @Override
    public View getView(final View convertView, final ViewGroup parent) {
        final View view;
        if (convertView == null) {
            view = activity.getLayoutInflater().inflate(R.layout.lookback_header_list_item, parent, false);
        } else {
            view = convertView;
        }
        final TextView text = (TextView) view.findViewById(R.id.lookback_text);
        text.setText(title);
        return view;
    }

    @Override
    public int getViewType() {
        // Must differ from RecordingItem's 0, so an adapter that groups views by type never offers
        // a recording row to reuse here.
        return 1;
    }

}
