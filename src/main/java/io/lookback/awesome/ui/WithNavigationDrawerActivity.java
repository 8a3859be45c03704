/*
 * Base activity that wires a navigation drawer into a subclass's layout. It switches the drawer
 * entries between a logged-out set (sign up, log in) and a logged-in set (account email, record,
 * log out), depending on whether LocalData holds credentials. onCreate looks up the views without
 * calling setContentView, so a subclass must set a layout containing these ids before calling
 * super.onCreate. Entries either push an activity onto the current stack or, through
 * startAsOnlyActivity, start it in a cleared task and finish this one. updateUi runs in onCreate,
 * in onResume and after logout, so the drawer follows the stored login state.
 */
package io.lookback.awesome.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.lookback.awesome.R;
import io.lookback.awesome.app.Backend;
import io.lookback.awesome.app.GlobalAppState;
import io.lookback.awesome.data.LocalData;
import io.lookback.awesome.data.UserCredentials;
import io.lookback.sdk.ui.SettingsActivity;

public class WithNavigationDrawerActivity extends Activity {

    private ViewGroup signUpLine;
    private ViewGroup logInLine;
    private TextView accountNameLine;
    private ViewGroup recordLine;
    private ViewGroup logOutLine;
    private LocalData localData;
    protected DrawerLayout drawer;
    private ActionBarDrawerToggle drawerToggle;

    /**
     * Opens the target on top of the current stack, then closes the drawer so that it is shut when
     * the user comes back here.
     */
    private View.OnClickListener startActivity(final Class<? extends Activity> activity) {
        return new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                startActivity(new Intent(WithNavigationDrawerActivity.this, activity));
                drawer.closeDrawers();
            }
        };
    }

    /**
     * Closes the drawer first, then replaces the whole task with the target, so Back from the
     * target does not return here.
     */
    final View.OnClickListener startAsOnlyActivity(final Class<? extends Activity> activity) {
        return new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                drawer.closeDrawers();
                startActivityAndClearBackStack(activity);
            }
        };
    }

    /**
     * The login state is only whether credentials are non-null, and the account line shows
     * credentials.email().
     */
    private void updateUi() {
        final UserCredentials credentials = localData.getCredentials();

        final boolean isLoggedIn = credentials != null;

        if (isLoggedIn) {
            signUpLine.setVisibility(View.GONE);
            logInLine.setVisibility(View.GONE);
            accountNameLine.setVisibility(View.VISIBLE);
            accountNameLine.setText(credentials.email());
            recordLine.setVisibility(View.VISIBLE);
            logOutLine.setVisibility(View.VISIBLE);

        } else {
            signUpLine.setVisibility(View.VISIBLE);
            logInLine.setVisibility(View.VISIBLE);
            accountNameLine.setVisibility(View.GONE);
            recordLine.setVisibility(View.GONE);
            logOutLine.setVisibility(View.GONE);
        }
    }

    public void startActivityAndClearBackStack(final Class<? extends Activity> activity) {
        final Intent intent = new Intent(this, activity);
        // NEW_TASK together with CLEAR_TASK makes the target the root of a fresh task and removes
        // the activities already in it. NO_ANIMATION and overridePendingTransition(0, 0) suppress
        // the transition animations on both sides.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final GlobalAppState appState = GlobalAppState.globalAppState();
        localData = appState.localData();
        final Backend backend = appState.backend();

        signUpLine = (ViewGroup) findViewById(R.id.sign_up_line);
        logInLine = (ViewGroup) findViewById(R.id.log_in_line);
        accountNameLine = (TextView) findViewById(R.id.account_name_line);
        recordLine = (ViewGroup) findViewById(R.id.record_line);
        logOutLine = (ViewGroup) findViewById(R.id.log_out_line);
        final ViewGroup invitationsLine = (ViewGroup) findViewById(R.id.invitations_line);
        final ViewGroup recordingsLine = (ViewGroup) findViewById(R.id.recordings_line);
        final ViewGroup settingsLine = (ViewGroup) findViewById(R.id.settings_line);

        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        // Invalidating the options menu on open and on close lets subclasses show different action
        // bar items for each drawer state.
        drawerToggle = new ActionBarDrawerToggle(
                this,
                drawer,
                R.string.drawer_open,
                R.string.drawer_close) {

            /** Called when a drawer has settled in a completely closed state. */
            @Override
            public void onDrawerClosed(final View view) {
                super.onDrawerClosed(view);
                invalidateOptionsMenu();// we call onPrepareOptionsMenu() to draw action bar buttons
            }

            /** Called when a drawer has settled in a completely open state. */
            @Override
            public void onDrawerOpened(final View drawerView) {
                super.onDrawerOpened(drawerView);
                invalidateOptionsMenu();// we call onPrepareOptionsMenu() to show action bar buttons
            }
        };
        drawer.setDrawerListener(drawerToggle);

        // The action bar can be absent depending on the theme, so the Up and home setup is skipped
        // when there is none.
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setHomeButtonEnabled(true);
        }

        // updateUi runs before the listeners are attached, so the first frame already shows the
        // right set of entries.
        updateUi();

        signUpLine.setOnClickListener(startActivity(SignupActivity.class));
        logInLine.setOnClickListener(startActivity(LoginActivity.class));
        logOutLine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The backend logs out first and updateUi hides the logged-in entries, then the
                // same path as the invitations entry clears the task.
                backend.logout();
                updateUi();
                // Start as the only activity.
                startAsOnlyActivity(InvitationsActivity.class).onClick(view);
            }
        });
        invitationsLine.setOnClickListener(startAsOnlyActivity(InvitationsActivity.class));
        recordLine.setOnClickListener(startAsOnlyActivity(RecordingActivity.class));
        recordingsLine.setOnClickListener(startAsOnlyActivity(RecordingsActivity.class));
        // Settings is pushed onto the stack rather than cleared into a new task, so Back returns
        // to this screen.
        settingsLine.setOnClickListener(startActivity(SettingsActivity.class));
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The toggle is told about configuration changes so its drawer indicator is redrawn for
        // the new configuration.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The toggle gets the first chance at a menu item, so taps on the home icon open or close
        // the drawer before any subclass handling.
        return drawerToggle.onOptionsItemSelected(item) ||
                super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // syncState runs after the restored state is applied, so the indicator matches whether the
        // drawer came back open or closed.
        drawerToggle.syncState();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the entries on return from pushed screens such as log in or sign up, which can
        // change the stored credentials.
        updateUi();
    }
}
