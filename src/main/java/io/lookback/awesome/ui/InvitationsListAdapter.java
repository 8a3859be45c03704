package io.lookback.awesome.ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import io.lookback.awesome.tester.TestDb;
import io.lookback.awesome.tester.TestDbException;
import io.lookback.awesome.tester.TestInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * One InvitationItem row per test stored in TestDb, in the database's order. Empty until
 * refreshAllData() has run.
 */
public class InvitationsListAdapter extends BaseAdapter {
    private final Activity activity;
    private List<InvitationItem> items = new ArrayList<InvitationItem>();

    public InvitationsListAdapter(Activity activity) {
        this.activity = activity;
    }

    /**
     * On a database error the rows shown so far are kept.
     */
    public void refreshAllData() throws TestDbException {
        final List<InvitationItem> result = new ArrayList<InvitationItem>();
        for (TestInfo test : TestDb.allTests(activity)) {
            result.add(new InvitationItem(activity, test));
        }
        items = result;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public InvitationItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return items.get(position).getView(convertView, parent);
    }
}
