/*
 * Shows the list of recordings, backed by the recording database and the recording processor, and
 * keeps it up to date. Clicks and long clicks are passed to the adapter by position. While
 * resumed, the activity is registered on the UI bus. A one-thread scheduler posts a tick event to
 * the bus every second, and each tick refreshes only the item states. A RecordingDataEvent reloads
 * all data. onResume builds a new scheduler each time and onPause shuts it down, so ticks stop
 * while the screen is paused.
 */
package io.lookback.awesome.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.squareup.otto.Subscribe;

import io.lookback.awesome.R;
import io.lookback.sdk.app.GlobalState;
import io.lookback.sdk.experience.RecordingDb;
import io.lookback.sdk.ui.bus.RecordingDataEvent;
import io.lookback.sdk.ui.bus.UiBus;
import io.lookback.sdk.ui.dashboard.RecordingListAdapter;
import io.lookback.sdk.upload.RecordingProcessor;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class RecordingsActivity extends WithNavigationDrawerActivity {

    /** Used to make the data on the experience list refresh itself once every second in GUI */
    static class RefreshDataEvent {}

    /**
     * Set at the end of onCreate and used from the scheduler thread to post ticks.
     */
    UiBus uiBus;

    public static void start(Activity src) {
        src.startActivity(new Intent(src, RecordingsActivity.class));
    }

    /**
     * Built in onCreate and used by the click listeners and both bus handlers.
     */
    RecordingListAdapter adapter;

    /**
     * Replaced with a new executor on every onResume; the one shut down in onPause is not reused.
     */
    private ScheduledThreadPoolExecutor refresher;

    private ScheduledThreadPoolExecutor startRefreshUiExecutor() {
        // One thread is enough because the only task is posting a tick. The first tick comes after
        // 1 second, and each later one comes 1 second after the previous post returns.
        ScheduledThreadPoolExecutor refreshProgressExecutor = new ScheduledThreadPoolExecutor(1);
        // A single event instance is reused for every tick.
        final RefreshDataEvent event = new RefreshDataEvent();
        refreshProgressExecutor.scheduleWithFixedDelay(new Runnable() {
            @Override public void run() {
                uiBus.post(event);
            }
        }, 1, 1, TimeUnit.SECONDS);
        return refreshProgressExecutor;
    }

    private void updateWholeUi() {
        adapter.refreshAllData();
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_recordings);
        super.onCreate(savedInstanceState);

        ListView list = (ListView) findViewById(R.id.experiences);
        list.setLongClickable(true);
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                adapter.longClickItem(position);
                // Returning true marks the long press as handled.
                return true;
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                adapter.shortClickItem(position);
            }
        });
        RecordingDb database = GlobalState.globalState().recordingDb();
        RecordingProcessor queue = GlobalState.globalState().experienceProcessor();
        adapter = new RecordingListAdapter(this, database, queue);
        list.setAdapter(adapter);
        uiBus = GlobalState.globalState().uiBus();
    }

    @Subscribe public void onExperienceChanged(RecordingDataEvent e) {
        updateWholeUi();
    }

    @Override public void onPause() {
        super.onPause();
        // Stops further ticks; onPause follows onResume in the lifecycle, so refresher has been
        // set by then.
        refresher.shutdown();
        GlobalState.unregisterFromUiBus(this);
    }

    @Subscribe public void onRefreshData(RefreshDataEvent _ignored) {
        // A lighter refresh than refreshAllData, run once a second for changing per-item state.
        adapter.refreshItemStates();
    }

    @Override public void onResume() {
        super.onResume();
        GlobalState.registerOnUiBus(this);
        // Reloads everything when the screen returns, because data events were not received while
        // paused.
        updateWholeUi();
        refresher = startRefreshUiExecutor();
    }
}
