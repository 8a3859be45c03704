/*
 * Hosts the dashboard list of recordings and keeps it current while the screen is in the
 * foreground. onCreate builds the RecordingListAdapter from the shared database and processor and
 * forwards list clicks to it. onResume registers on the UI bus, rebuilds all rows and starts a
 * one-second timer that posts RefreshDataEvent; onPause stops the timer and unregisters. A
 * RecordingDataEvent from the bus triggers a full rebuild, while each timer event only redraws the
 * existing rows.
 */
package io.lookback.sdk.ui.dashboard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.squareup.otto.Subscribe;

import io.lookback.sdk.R;
import io.lookback.sdk.app.GlobalState;
import io.lookback.sdk.experience.RecordingDb;
import io.lookback.sdk.ui.SettingsActivity;
import io.lookback.sdk.ui.bus.RecordingDataEvent;
import io.lookback.sdk.ui.bus.UiBus;
import io.lookback.sdk.upload.RecordingProcessor;
import io.lookback.sdk.util.Android;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Show list of past experiences.
 */
public class RecordingsActivity extends Activity {
    /**
     * Marker event with no data. One shared instance is posted on every timer tick.
     */
    static class RefreshDataEvent { }

    private ScheduledThreadPoolExecutor refresher;
    RecordingListAdapter adapter;
    UiBus uiBus;

    private ScheduledThreadPoolExecutor startRefreshUiExecutor() {
        // A single thread posts the event once a second, starting one second after resume. With a
        // fixed delay, a slow post pushes the next one back instead of queuing extra events.
        ScheduledThreadPoolExecutor refresher = new ScheduledThreadPoolExecutor(1);
        final RefreshDataEvent refreshEvent = new RefreshDataEvent();
                                refresher.scheduleWithFixedDelay(
                                    new Runnable() {
                                        @Override
                                public void run() {
                                            uiBus.post(refreshEvent);
                    }
                },
                                    1,  // initial delay
                                    1,  // interval
                                    TimeUnit.SECONDS);
                                return refresher;
    }

    private void updateWholeUi() {
        adapter.refreshAllData();
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.lookback_activity_recordings);

        ListView listView = (ListView) findViewById(R.id.lookback_experiencesList);
        listView.setLongClickable(true);
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
                    long id) {
                adapter.longClickItem(position);
                // Returning true consumes the long press, so no short click follows it.
                return true;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                adapter.shortClickItem(position);
            }
        });

        GlobalState globalState = GlobalState.globalState();
        RecordingDb db = globalState.recordingDb();
        RecordingProcessor processor =  globalState.experienceProcessor();
        adapter = new RecordingListAdapter(this, db, processor);

        listView.setAdapter(adapter);
        uiBus = globalState.uiBus();

        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        // The uploads menu, with its settings entry, is only added when Android.isAwesomeMode is
        // false.
        if (!Android.isAwesomeMode(this)) {
            getMenuInflater().inflate(R.menu.lookback_menu_uploads, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Subscribe
    public void onExperienceChanged(
            @SuppressWarnings("unused") RecordingDataEvent event) {
        // Recordings have changed, so rows may need to appear, vanish or change section; a full
        // rebuild handles all three.
        updateWholeUi();
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal;

        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
            retVal = true;
        } else if (itemId == R.id.lookback_action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            retVal = true;
        } else {
            retVal = super.onOptionsItemSelected(item);
        }

        return retVal;
    }

    @Override public void onPause() {
        super.onPause();
        // refresher is set in onResume, which runs before every onPause. Under the executor's
        // default policy, shutdown also cancels the periodic task, so no more events are posted.
        refresher.shutdown();
        GlobalState.unregisterFromUiBus(this);
    }

    @Subscribe
    public void onRefreshData(
            @SuppressWarnings("unused") RefreshDataEvent event) {
        // Cheap redraw on each timer tick; the database is not re-read here.
        adapter.refreshItemStates();
    }

    @Override public void onResume() {
        super.onResume();
        GlobalState.registerOnUiBus(this);
        updateWholeUi();
        // A new executor is created on each resume, because the one shut down in onPause cannot be
        // restarted.
        refresher = startRefreshUiExecutor();
    }
}
