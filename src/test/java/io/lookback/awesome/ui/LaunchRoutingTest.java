/*
 * Checks where the app sends users at launch. InitialActivity goes to invitations without
 * credentials and to recording for a logged-in user. RecordingActivity stays when a team is chosen
 * and forwards to team choice when none is. Each launch builds the activity and reads the first
 * activity it started.
 */
package io.lookback.awesome.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import io.lookback.AppTestRunner;
import io.lookback.awesome.app.GlobalAppState;
import io.lookback.awesome.data.LocalData;
import io.lookback.awesome.data.Team;
import io.lookback.awesome.data.UserCredentials;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(AppTestRunner.class)
public class LaunchRoutingTest {
    /**
     * Returns null when the built activity started nothing, which the recording case relies on.
     */
    private static Intent launch(Class<? extends Activity> activity, Intent intent) {
        Activity started = Robolectric.buildActivity(activity, intent).setup().get();
        return shadowOf(started).getNextStartedActivity();
    }

    private static LocalData loggedIn() {
        LocalData localData = GlobalAppState.globalAppState().localData();
        // Credentials stored locally, with no server contact, are enough for routing.
        localData.setCredentials(UserCredentials.fromPlainTextPassword("ann@example.com", "secret"));
        return localData;
    }

    @Test
    public void newUserLandsOnInvitations() {
        Intent next = launch(InitialActivity.class, null);
        assertEquals(InvitationsActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void userWithChosenTeamLandsOnRecording() {
        LocalData localData = loggedIn();
        localData.addTeam("t1", new Team("t1", "Team", "token"));
        localData.setChosenTeam("t1");
        Intent next = launch(InitialActivity.class, null);
        assertEquals(RecordingActivity.class.getName(), next.getComponent().getClassName());
        // null means RecordingActivity started nothing else and stayed on screen.
        assertEquals(null, launch(RecordingActivity.class, next));
    }

    @Test
    public void userWithoutChosenTeamIsSentToChooseTeam() {
        loggedIn();
        // The intent InitialActivity produced is replayed into RecordingActivity.
        Intent recording = launch(InitialActivity.class, null);
        Intent next = launch(RecordingActivity.class, recording);
        assertEquals(ChooseTeamActivity.class.getName(), next.getComponent().getClassName());
    }
}
