package io.lookback.sdk.ui.dashboard;

import android.view.View;
import android.view.ViewGroup;

/**
 * Item (row) in the dashboard.
 */
public interface Item {
    View getView(View convertView, ViewGroup parent);

    /**
     * Each row layout has its own type: recordings 0, headers 1.
     */
    int getViewType();
}
