/*
 * Shows the signed-in user's teams in a list backed by the app-wide local data, and offers a round
 * floating button that opens team creation. While resumed, the activity is registered on the UI
 * event bus. Each TeamCollectionEvent reloads the adapter's data, and so does each resume.
 * Unregistering in onPause stops events from reaching a paused screen.
 */
package io.lookback.awesome.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Outline;
import android.os.Bundle;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.Button;
import android.widget.ListView;

import com.squareup.otto.Subscribe;

import io.lookback.awesome.R;
import io.lookback.awesome.app.Backend;
import io.lookback.awesome.app.GlobalAppState;
import io.lookback.awesome.ddp.event.TeamCollectionEvent;
import io.lookback.sdk.app.GlobalState;

/**
 * Lists user's teams. Can add a new team.
 */
public class ChooseTeamActivity extends Activity {

    /**
     * Built in onCreate over the shared local data. updateUi asks it to refresh, both on resume
     * and on each team event.
     */
    private TeamListAdapter adapter;
    private Backend backend;

    private void configureAddButton(Button addButton) {
        // The outline is a square with sides of diameter and a corner radius of diameter / 2,
        // which makes a circle. With a 56 px diameter the radius is 28. Clipping to the outline
        // below cuts the button to that circle.
        final int diameter = getResources().getDimensionPixelSize(R.dimen.fab_diameter);
        addButton.setOutlineProvider(new ViewOutlineProvider() {

            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, diameter, diameter, diameter / 2);
            }
        });
        addButton.setClipToOutline(true);

        addButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                startActivity(new Intent(ChooseTeamActivity.this, CreateTeamActivity.class));
            }
        });
    }

    private void updateUi() {
        adapter.refreshData();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.choose_team_activity);
        ListView listView = (ListView) findViewById(R.id.team_list);
        GlobalAppState appState = GlobalAppState.globalAppState();
        backend = appState.backend();
        adapter = new TeamListAdapter(this, appState.localData());
        listView.setAdapter(adapter);
        configureAddButton((Button) findViewById(R.id.add_team));
    }

    @Override
    public void onPause() {
        super.onPause();
        GlobalState.unregisterFromUiBus(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        GlobalState.registerOnUiBus(this);
        // Asks the backend to log in on every resume. The list is then refreshed at once, rather
        // than only on the next team event.
        backend.loginIfPossible();
        updateUi();
    }

    @Subscribe
    public void onTeamCollectionChanged(TeamCollectionEvent event) {
        updateUi();
    }
}
