/*
 * Checks the recordings list in the app's RecordingsActivity and in the library's own, plus the
 * status and debug screens a long press opens. Each test first creates recordings directly in the
 * global recording database with recording(). Each one gets a preview state, a processing state, a
 * recording time and an upload URL on a closed local port, so any upload attempt fails with a
 * network error. open() builds the list screen and keeps its controller, activity and list in
 * fields that the row helpers and tearDown use. Section titles take rows of their own, so the
 * positions passed to clicks and to progress() count the titles too.
 */
package io.lookback.sdk.ui.dashboard;

import static io.lookback.Wait.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import io.lookback.AppTestRunner;
import io.lookback.awesome.app.GlobalAppState;
import io.lookback.awesome.data.LocalData;
import io.lookback.awesome.data.Team;
import io.lookback.sdk.R;
import io.lookback.sdk.app.GlobalState;
import io.lookback.sdk.experience.FileSizes;
import io.lookback.sdk.experience.PreviewState;
import io.lookback.sdk.experience.ProcessingState;
import io.lookback.sdk.experience.Recording;
import io.lookback.sdk.upload.rest.SessionData;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import stubs.example.ExampleApp;

/** The recordings list of the app and of the library, and the status and debug screens it opens. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "h1000dp") // room for every row
public class RecordingsListTest {
    /** An upload API address on 127.0.0.1 where nothing listens. */
    private String unused;
    private ActivityController<? extends Activity> controller;
    private Activity activity;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        // Port 0 makes the system pick a free port; closing the socket at the end of the try block
        // leaves nothing listening on it.
        try (ServerSocket socket = new ServerSocket(0)) {
            unused = "http://127.0.0.1:" + socket.getLocalPort();
        }
    }

    /** Stops the list's once-a-second refresh, which would otherwise post into the next test. */
    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause();
        }
    }

    @Test
    public void listShowsDraftsUploadingAndRecentUploadsWithProgress() throws Exception {
        recording(PreviewState.DRAFT, ProcessingState.EXPERIENCE_RECORDED, 3);
        Recording uploading = recording(PreviewState.ACCEPTED, ProcessingState.SCREEN_UPLOADED, 2);
        FileSizes sizes = new FileSizes();
        sizes.totalSize = 200;
        // With totalSize 200, a current progress of 50 shows as 50 / 200 = 25.0% in the row and 25
        // on its bar.
        uploading.setFileSizes(sizes);
        uploading.setCurrentFileProgress(50);
        recording(PreviewState.ACCEPTED, ProcessingState.DONE, 1);
        // Discarded recordings do not appear in the expected rows below.
        recording(PreviewState.DISCARDED, ProcessingState.GROUP_DISCARDED, 4);
        // This one has no states or time set, and it is absent from the rows below as well.
        GlobalState.globalState().recordingDb().newRecording(); // still being recorded

        open(io.lookback.awesome.ui.RecordingsActivity.class, io.lookback.awesome.R.id.experiences);
        // Positions: 0 the Drafts title, 1 the draft, 2 the Uploading title, 3 the upload, 4 the
        // Recent uploads title, 5 the done recording.
        assertEquals(List.of("Drafts", "Tap to preview", "Uploading", "Uploading 25.0%", "Recent uploads", "Uploaded"), rows());
        assertEquals(25, progress(3).getProgress());
        // The draft and the done recording show no progress bar.
        assertEquals(View.GONE, progress(1).getVisibility());
        assertEquals(View.GONE, progress(5).getVisibility());

        // A second call with 50 takes the row from 25.0% to 50.0%, that is 100 of the 200 total,
        // so each call adds to the progress rather than replacing it.
        uploading.setCurrentFileProgress(50);
        Thread.sleep(1100); // the list refreshes its rows once a second
        // Runs the refresh that came due during the sleep.
        idle();
        assertEquals("Uploading 50.0%", rows().get(3));
        assertEquals(50, progress(3).getProgress());

        // Deleting from the database alone must make both the row and its now empty Uploading
        // section disappear at the next refresh.
        GlobalState.globalState().recordingDb().delete(uploading.getId());
        assertFalse(GlobalState.globalState().recordingDb().containsRecording(uploading.getId()));
        Thread.sleep(1100);
        idle();
        assertEquals(List.of("Drafts", "Tap to preview", "Recent uploads", "Uploaded"), rows());
    }

    @Test
    public void tapOpensPreviewSessionPageOrRetries() throws Exception {
        Recording draft = recording(PreviewState.DRAFT, ProcessingState.EXPERIENCE_RECORDED, 3);
        // A recoverable error; this row sits at position 3, under its own section title at 2.
        Recording failed = recording(PreviewState.ACCEPTED, ProcessingState.GROUP_REVIEWED, 2);
        failed.setError("Server returned 500.", true);
        Recording done = recording(PreviewState.ACCEPTED, ProcessingState.DONE, 1);
        SessionData session = new SessionData();
        session.sessionUrl = unused + "/session/1";
        done.setSessionData(session);
        open(io.lookback.awesome.ui.RecordingsActivity.class, io.lookback.awesome.R.id.experiences);

        // Position 1 is the draft; tapping it opens the app's preview with the draft's id and the
        // redirect flag.
        shadowOf(list).performItemClick(1);
        Intent preview = shadowOf(activity).getNextStartedActivity();
        assertEquals(io.lookback.awesome.ui.PreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(draft.getId(), preview.getStringExtra("io.lookback.awesome.ui.PreviewActivity.experienceId"));
        assertTrue(preview.getBooleanExtra("io.lookback.awesome.ui.PreviewActivity.redirect", false));

        // Position 5 is the done recording; tapping it opens its session URL.
        shadowOf(list).performItemClick(5);
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(session.sessionUrl, page.getDataString());
        // No component: an implicit ACTION_VIEW intent for whatever app handles the URL.
        assertEquals(null, page.getComponent());

        // Tapping the failed row restarts its processing, which here runs to DONE; it then shows
        // under Recent uploads beside the other done recording.
        shadowOf(list).performItemClick(3);
        until(() -> failed.getProcessingState() == ProcessingState.DONE);
        idle();
        assertEquals(List.of("Drafts", "Tap to preview", "Recent uploads", "Uploaded", "Uploaded"), rows());
    }

    @Test
    public void longPressOpensStatusScreenThatCopiesTheDetails() throws Exception {
        Recording done = recording(PreviewState.ACCEPTED, ProcessingState.DONE, 1);
        open(io.lookback.awesome.ui.RecordingsActivity.class, io.lookback.awesome.R.id.experiences);
        // Threads alive before the status screen opens, so the check below can single out the new
        // ones.
        Set<Thread> earlier = Thread.getAllStackTraces().keySet();
        ActivityController<? extends Activity> statusScreen = longPress(1, RecordingStatusActivity.class);
        Activity status = statusScreen.get();

        Thread.sleep(600); // the screen fills in its details every 500 ms
        idle();
        status.findViewById(R.id.lookback_record_status_clipboard_button).performClick();
        assertEquals("Details copied to clipboard.", ShadowToast.getTextOfLatestToast());
        ClipboardManager clipboard = status.getSystemService(ClipboardManager.class);
        assertEquals("Group ID: " + done.getId() + "\nUploaded: 0Mb/0Mb\nState: DONE\n",
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Leaving the screen ends its updater.
        statusScreen.pause().stop().destroy();
        // Waits until no thread started since the snapshot is an instance of a class nested in
        // RecordingStatusActivity.
        until(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> !earlier.contains(t)
                && t.getClass().getName().startsWith(RecordingStatusActivity.class.getName() + "$")));
    }

    @Test
    public void longPressAfterFatalErrorOpensDebugScreenThatResetsTokenAndUpload() throws Exception {
        LocalData localData = GlobalAppState.globalAppState().localData();
        // Adds team t1 with token "team-1"; once it is chosen, the debug screen's token reset
        // copies that token onto the recording.
        localData.addTeam("t1", new Team("t1", "Team", "team-1"));
        localData.setChosenTeam("t1");
        Recording failed = recording(PreviewState.ACCEPTED, ProcessingState.CHECKSUMS_CALCULATED, 1);
        failed.setToken("gone");
        // false marks the error as not recoverable, so the row shows "Error: " and the message,
        // and a long press opens the debug screen instead of the status screen.
        failed.setError("Unknown team token gone", false);
        open(io.lookback.awesome.ui.RecordingsActivity.class, io.lookback.awesome.R.id.experiences);
        assertEquals("Error: Unknown team token gone", rows().get(1));
        Activity debug = longPress(1, DebugRecordingActivity.class).get();

        Button resetToken = debug.findViewById(R.id.reset_sdk_token);
        Button resetUpload = debug.findViewById(R.id.reset_upload);
        assertTrue(resetToken.isEnabled());
        resetToken.performClick();
        idle();
        // The recording now holds the chosen team's token.
        assertEquals("team-1", failed.getToken());
        assertEquals("Token has been reset.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        resetUpload.performClick();
        idle();
        assertEquals("Upload has been reset.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The upload reset button is disabled after one use.
        assertFalse(resetUpload.isEnabled());
        // Uploading again, it gets as far as the unreachable upload API.
        until(failed::hasRecoverableError);
        assertTrue(failed.getStatus(), failed.getStatus().startsWith("Network error"));
    }

    @Test
    @Config(application = ExampleApp.class)
    public void libraryListOpensItsOwnPreviewAndOnlyTheStatusScreen() throws Exception {
        Recording draft = recording(PreviewState.DRAFT, ProcessingState.EXPERIENCE_RECORDED, 2);
        // Position 3 follows the Drafts title, the draft and a section title; the same kind of
        // non-recoverable error that opens the debug screen in the app's list opens only the
        // status screen here.
        recording(PreviewState.ACCEPTED, ProcessingState.CHECKSUMS_CALCULATED, 1).setError("Rejected", false);
        open(RecordingsActivity.class, R.id.lookback_experiencesList);

        shadowOf(list).performItemClick(1);
        Intent preview = shadowOf(activity).getNextStartedActivity();
        assertEquals(io.lookback.sdk.ui.preview.PreviewActivity.class.getName(), preview.getComponent().getClassName());
        // The library preview reads the recording id from the same extra name as the app's
        // preview.
        assertEquals(draft.getId(), preview.getStringExtra("io.lookback.awesome.ui.PreviewActivity.experienceId"));
        longPress(3, RecordingStatusActivity.class);
    }

    private Recording recording(PreviewState preview, ProcessingState processing, long time) throws Exception {
        // Created in the global database that both list screens read from.
        Recording recording = GlobalState.globalState().recordingDb().newRecording();
        recording.setUploadApiUrl(unused);
        recording.setRecordingTime(time);
        recording.setPreviewState(preview);
        recording.setProcessingState(processing);
        return recording;
    }

    private void open(Class<? extends Activity> screen, int listId) {
        // Kept so tearDown can pause the screen and end its refresh.
        controller = Robolectric.buildActivity(screen).setup();
        activity = controller.get();
        list = activity.findViewById(listId);
        idle();
    }

    /** Long-presses a row and opens the screen that asks for, checking which one it is. */
    private ActivityController<? extends Activity> longPress(int position, Class<? extends Activity> expected) {
        // Calls the long-click listener directly with the row's view, passing the position as both
        // the position and the id.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, position);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup();
    }

    /** Each row's text: a section title or a recording's status. */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.lookback_text);
            TextView state = list.getChildAt(i).findViewById(R.id.lookback_recordingState);
            // Section rows carry a lookback_text view and recording rows a lookback_recordingState
            // view; whichever one is present gives the row's text.
            rows.add((title != null ? title : state).getText().toString());
        }
        return rows;
    }

    private ProgressBar progress(int position) {
        return list.getChildAt(position).findViewById(R.id.lookback_progress);
    }

    private static void idle() {
        // Advances the main looper's clock by 100 ms and runs everything due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
