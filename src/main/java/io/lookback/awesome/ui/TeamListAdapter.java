/*
 * List adapter that shows the locally stored teams sorted by name. When a row is tapped, it
 * records that team as the chosen one and opens the recording screen through
 * Android.startActivityAndClearBackStack. The sorted list is a copy taken in the constructor and
 * again in refreshData, so changes in LocalData appear only after refreshData is called.
 */
package io.lookback.awesome.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import io.lookback.awesome.R;
import io.lookback.awesome.data.LocalData;
import io.lookback.awesome.data.Team;
import io.lookback.sdk.util.Android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TeamListAdapter extends BaseAdapter {

// Data

    private List<Team> teams;

// Deps

    final Activity activity;
    final LocalData localData;

// API

    public TeamListAdapter(final Activity activity, final LocalData localData) {
        this.activity = activity;
        this.localData = localData;
        teams = fetchSortedTeams();
    }

    private ArrayList<Team> fetchSortedTeams() {
        // Sorting a new ArrayList leaves LocalData's own collection in its original order.
        final ArrayList<Team> sortedTeams = new ArrayList<Team>(localData.getTeams());
        Collections.sort(sortedTeams, new Comparator<Team>() {
            @Override
            public int compare(final Team team1, final Team team2) {
                // String.compareTo is case-sensitive, so a team named "Zeta" sorts before one
                // named "alpha", because uppercase letters come before lowercase ones.
                return team1.name.compareTo(team2.name);
            }
        });
        return sortedTeams;
    }

    public void refreshData() {
        teams = fetchSortedTeams();
        // notifyDataSetChanged makes the list call getCount and getView again against the newly
        // fetched list.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return teams.size();
    }

    @Override
    public Team getItem(final int position) {
        return teams.get(position);
    }

    @Override
    public long getItemId(final int position) {
        // The position is used as the id, so an id names a different team once refreshData
        // reorders the list.
        return position;
    }

    @Override
    public View getView(final int position, final View view, final ViewGroup viewGroup) {
        View listItem;
        // Recycled rows are reused, which is why the name and the click listener are set again on
        // every bind for the current position.
        if (view == null) {
            final LayoutInflater inflater = activity.getLayoutInflater();
            listItem = inflater.inflate(R.layout.item_choose_team, viewGroup, false);
        } else {
            listItem = view;
        }

        final Team team = getItem(position);
        final TextView name = (TextView) listItem.findViewById(R.id.team_name);
        name.setText(team.name);

        listItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The team is looked up when the row is clicked, by the captured position, in
                // whatever list is current at that moment.
                final Team team = getItem(position);
                if (team != null) {
                    localData.setChosenTeam(team.id);
                }

                Android.startActivityAndClearBackStack(activity, RecordingActivity.class);
            }
        });

        return listItem;
    }

}
