/*
 * Drives recordings through GlobalState's experience processor against a local instance of the
 * stubs.server web service, started for each test on a free port. The test then reads back what
 * the service stored, and its session log, over HTTP. process writes the screen video and the
 * other recorder files into a new recording's folder, sets the preview choice and enqueues the
 * recording. Each test then waits with until for a processing state, an error or a notification. A
 * network change is simulated by setting the active network on Robolectric's ConnectivityManager
 * shadow and sending the connectivity broadcast. The scheduled retry is taken from the processor's
 * executor by reflection.
 */
package io.lookback.sdk.upload;

import static io.lookback.Wait.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import io.lookback.AppTestRunner;
import io.lookback.sdk.app.GlobalState;
import io.lookback.sdk.experience.FileSizes;
import io.lookback.sdk.experience.FileType;
import io.lookback.sdk.experience.PreviewState;
import io.lookback.sdk.experience.ProcessingState;
import io.lookback.sdk.experience.Recording;
import io.lookback.sdk.record.start.NotificationsWorker;
import io.lookback.sdk.record.start.StartNotificationsDb;
import io.lookback.sdk.ui.StoredSettings;
import io.lookback.sdk.upload.rest.UploadApiFactory;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import stubs.server.Main;

/** Recordings through the upload pipeline as GlobalState joins it, against the stand-in web service. */
@RunWith(AppTestRunner.class)
public class RecordingProcessorTest {
    /** A team the stand-in knows: the token of a configuration in its files folder. */
    private static final String TEAM = "team-token";
    /** One byte over the 10 MiB chunk size, so the recording goes up in two chunks. */
    private static final byte[] SCREEN = new byte[10 * 1024 * 1024 + 1];
    /** The other files by the names the recorder writes; events.log is never uploaded. */
    private static final Map<String, String> FILES = Map.of("camera.m4v", "camera", "info.json",
            "{\"userName\":\"tester\",\"totalDuration\":8.0}", "views.log", "v", "touches.log", "to",
            "orientation.log", "ori", "session-trace.log", "tr", "events.log", "events");

    static {
        // A fixed seed gives the same screen bytes on every run, so the MD5 compared later and any
        // failure are reproducible.
        new Random(1).nextBytes(SCREEN);
    }

    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    private int port;
    private String url;
    private Main server;

    @Before
    public void startServer() throws Exception {
        // The server is handed this folder, and the teamToken written here is what makes TEAM
        // known to it; rejectedRecordingIsReported uses a token with no such file.
        Files.writeString(folder.newFile("team.json").toPath(), "{\"teamToken\":\"" + TEAM + "\"}");
        // Binding port 0 lets the system pick a free port. The socket is closed before the server
        // binds the same number, and the number is kept so a restarted server can reuse it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        url = "http://127.0.0.1:" + port;
        server = new Main(port, List.of(), folder.getRoot());
        server.start();
    }

    @After
    public void stopServer() throws Exception {
        // Tests that restart the service assign the new instance to server, so this stops
        // whichever one is running last.
        server.stop();
    }

    @Test
    public void acceptedRecordingIsUploadedInChunksSubmittedReviewedAndDeleted() throws Exception {
        // Without this line the upload waits for Wi-Fi, as withWifiOnlyTheUploadWaitsForWifi
        // shows.
        GlobalState.globalState().settings().setBoolean(StoredSettings.USE_WIFI_ONLY, false);
        Recording recording = process(TEAM, PreviewState.ACCEPTED);
        until(() -> recording.getProcessingState() == ProcessingState.DONE);

        // The recording's id is the group under which the service keys both its storage and its
        // session, with the chunk sequence as the next path part.
        String group = recording.getId();
        // SCREEN is 10 MiB plus 1 byte, so sequence 1 must hold the first 10 MiB and sequence 2
        // exactly the last byte; joined, they must equal SCREEN.
        byte[] second = stored(group + "/2/screen.m4v");
        assertEquals(1, second.length);
        ByteArrayOutputStream screen = new ByteArrayOutputStream();
        screen.write(stored(group + "/1/screen.m4v"));
        screen.write(second);
        assertArrayEquals(SCREEN, screen.toByteArray());
        // The small files go up whole with sequence 1; under sequence 2 the service answers with
        // no bytes for them.
        for (String name : List.of("camera.m4v", "views.log", "touches.log", "orientation.log", "session-trace.log")) {
            assertEquals(FILES.get(name), new String(stored(group + "/1/" + name), StandardCharsets.UTF_8));
            assertEquals(0, stored(group + "/2/" + name).length);
        }
        // The last sequence's info.json carries the processor's additions. For this recording that
        // is sequence 2 and a duration of 4.0, from the totalDuration 8.0 written by process, over
        // two sequences. It also carries rawMultiparts, the MD5 of the whole screen file, and the
        // userName kept from the recorder's info.json.
        JsonObject info = JsonParser.parseString(new String(stored(group + "/2/info.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        assertEquals(2, info.get("sequence").getAsInt());
        assertEquals(4.0, info.get("duration").getAsDouble(), 0);
        assertTrue(info.get("rawMultiparts").getAsBoolean());
        assertEquals(md5(SCREEN), info.get("screenVideoMd5sum").getAsString());
        assertEquals("tester", info.get("userName").getAsString());

        // The session must never mention events.log. (?s) lets .* cross line breaks, so the regex
        // only demands this order of steps: uploads prepared, both parts, submit with publish
        // false, then review with publish true.
        String session = session(group);
        assertFalse(session, session.contains("events.log"));
        assertTrue(session, session.matches("(?s).*uploads prepared.*part 1 uploaded.*part 2 uploaded"
                + ".*submitted, publish false.*reviewed, publish true.*"));
        assertEquals(url + "/session/" + group, recording.getSessionData().sessionUrl);
        assertEquals("Uploaded", recording.getStatus());
        // Once done, none of the files that process wrote is left in the recording's folder,
        // screen.m4v included.
        for (String name : FILES.keySet()) {
            assertFalse(name, new File(folderOf(recording), name).exists());
        }
        assertFalse(new File(folderOf(recording), "screen.m4v").exists());
    }

    @Test
    public void fileSizesAddUpEverySequence() throws Exception {
        // incrementSequence makes getFile(SCREEN, 2) name a second file; its 2 bytes plus the 3 of
        // sequence 1 give both totalSize and the SCREEN entry 5.
        Recording recording = GlobalState.globalState().recordingDb().newRecording();
        recording.incrementSequence();
        Files.writeString(recording.getFile(FileType.SCREEN, 1).toPath(), "abc");
        Files.writeString(recording.getFile(FileType.SCREEN, 2).toPath(), "de");
        FileSizes sizes = FileSizes.calculate(recording);
        assertEquals(5, sizes.totalSize);
        assertEquals(Long.valueOf(5), sizes.sizes.get(FileType.SCREEN.name()));
    }

    @Test
    public void withWifiOnlyTheUploadWaitsForWifi() throws Exception {
        // USE_WIFI_ONLY is left as it is here, and the upload stops with a recoverable error
        // instead of going ahead.
        Recording recording = process(TEAM, PreviewState.ACCEPTED);
        until(recording::hasRecoverableError);
        // The countdown may already have ticked, so any value from 00:20 to 00:30 is accepted.
        assertTrue(recording.getStatus(), recording.getStatus().matches("No Wi-Fi\\. Retrying in 00:(2\\d|30)"));
        // The session ends at the stored files list, so nothing was prepared for upload, and the
        // wait posts no notification.
        assertTrue(session(recording.getId()).endsWith("stored files:"));
        assertTrue(notifications().isEmpty());

        // Reporting Wi-Fi as connected lets the upload finish without waiting out the back-off.
        connect(ConnectivityManager.TYPE_WIFI);
        until(() -> recording.getProcessingState() == ProcessingState.DONE);
        assertTrue(session(recording.getId()).contains("reviewed"));
    }

    @Test
    public void failedRequestWaitsOutItsBackOffAndResumesOnConnectivityChange() throws Exception {
        // The service is down before the recording is enqueued, so the first request fails with a
        // network error.
        server.stop();
        GlobalState.globalState().settings().setBoolean(StoredSettings.USE_WIFI_ONLY, false);
        Recording recording = process(TEAM, PreviewState.ACCEPTED);
        ScheduledThreadPoolExecutor executor = executor(GlobalState.globalState().experienceProcessor());
        // Exactly one queued task means the retry has been scheduled on the processor's executor.
        until(() -> recording.hasRecoverableError() && executor.getQueue().size() == 1);
        assertEquals(ProcessingState.CHECKSUMS_CALCULATED, recording.getProcessingState());
        assertTrue(recording.getStatus(), recording.getStatus().matches("Network error: .* Retrying in 00:(2\\d|30)"));

        // The retry is due after the 30 s back-off plus 1 s (on the wall clock, which a test cannot
        // move); run before that, it leaves the recording alone even with the service back up.
        ScheduledFuture<?> retry = (ScheduledFuture<?>) executor.getQueue().peek();
        // getDelay counts down from the scheduled time, so the window from 29 to 31 s allows for
        // the time spent since scheduling.
        long delay = retry.getDelay(TimeUnit.MILLISECONDS);
        assertTrue("delay " + delay, delay > 29_000 && delay <= 31_000);
        // The task is taken off the queue so the executor cannot run it a second time, and it is
        // then run directly on this thread.
        executor.remove((Runnable) retry);
        // The new instance listens on the same port, so the URL stored in the recording reaches
        // it.
        server = new Main(port, List.of(), folder.getRoot());
        server.start();
        ((Runnable) retry).run();
        assertTrue(recording.hasRecoverableError());
        assertEquals(ProcessingState.CHECKSUMS_CALCULATED, recording.getProcessingState());

        // A change to a mobile network resumes the upload right away; that is accepted only
        // because Wi-Fi only was switched off above.
        connect(ConnectivityManager.TYPE_MOBILE);
        until(() -> recording.getProcessingState() == ProcessingState.DONE);
        assertTrue(session(recording.getId()).contains("reviewed"));
    }

    @Test
    public void discardedRecordingUploadsNothingAndIsDiscarded() throws Exception {
        // A discarded recording reaches DONE with a discarded entry in its session and no prepare
        // or submit. Its session still ends at the stored files list, and its screen file is
        // deleted.
        Recording recording = process(TEAM, PreviewState.DISCARDED);
        until(() -> recording.getProcessingState() == ProcessingState.DONE);

        String session = session(recording.getId());
        assertTrue(session, session.contains("discarded"));
        assertFalse(session, session.contains("uploads prepared"));
        assertFalse(session, session.contains("submitted"));
        assertTrue(session, session.endsWith("stored files:"));
        assertFalse(new File(folderOf(recording), "screen.m4v").exists());
    }

    @Test
    public void rejectedRecordingIsReported() throws Exception {
        // No configuration in the server's folder has this token. The error is fatal, the state
        // stays at CHECKSUMS_CALCULATED, and a notification titled Uploading error carries the
        // service's message.
        Recording recording = process("unknown-team", PreviewState.ACCEPTED);
        until(() -> !notifications().isEmpty());

        assertTrue(recording.hasFatalError());
        assertEquals(ProcessingState.CHECKSUMS_CALCULATED, recording.getProcessingState());
        Notification notification = notifications().get(0);
        assertEquals("Uploading error", notification.extras.getString(Notification.EXTRA_TITLE));
        String text = notification.extras.getString(Notification.EXTRA_TEXT);
        assertTrue(text, text.contains("Unknown team token unknown-team"));
    }

    @Test
    public void startNotificationReachesRecordingStartedAndWaitsForTheService() throws Exception {
        // With the service down, the start notification for group-1 stays in StartNotificationsDb;
        // the fixed 500 ms sleep gives the worker time to try and fail.
        server.stop();
        NotificationsWorker worker = NotificationsWorker.start(context, new UploadApiFactory());
        worker.sendStartNotification("group-1", TEAM, url, "");
        Thread.sleep(500);
        assertEquals(List.of("group-1"), StartNotificationsDb.groupIds(context));

        server = new Main(port, List.of(), folder.getRoot());
        server.start();
        // After the restart, sending group-2 is followed by the database emptying, and both
        // sessions record the start.
        worker.sendStartNotification("group-2", TEAM, url, "");
        until(() -> StartNotificationsDb.groupIds(context).isEmpty());
        assertTrue(session("group-1").contains("recording started at "));
        assertTrue(session("group-2").contains("recording started at "));
    }

    /**
     * The files are written before the preview choice and the EXPERIENCE_RECORDED state are set
     * and the recording is enqueued, so the processor finds all of them.
     */
    private Recording process(String token, PreviewState choice) throws Exception {
        GlobalState state = GlobalState.globalState();
        Recording recording = state.recordingDb().newRecording();
        recording.setToken(token);
        recording.setUploadApiUrl(url);
        // The screen video is written from the byte array, while FILES holds the other files as
        // text.
        Files.write(new File(folderOf(recording), "screen.m4v").toPath(), SCREEN);
        for (Map.Entry<String, String> file : FILES.entrySet()) {
            Files.writeString(new File(folderOf(recording), file.getKey()).toPath(), file.getValue());
        }
        recording.setPreviewState(choice);
        recording.setProcessingState(ProcessingState.EXPERIENCE_RECORDED);
        state.experienceProcessor().enqueue(recording);
        return recording;
    }

    /** The system's connectivity change broadcast, with the given network connected. */
    private void connect(int type) {
        // The network is marked connected and available. Idling the main looper lets the receivers
        // handle the broadcast before the test goes on.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, true));
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ScheduledThreadPoolExecutor executor(RecordingProcessor processor) throws Exception {
        // executor is a private field of RecordingProcessor; reflection gives the test its queue,
        // to inspect and run the scheduled retry.
        Field field = RecordingProcessor.class.getDeclaredField("executor");
        field.setAccessible(true);
        return (ScheduledThreadPoolExecutor) field.get(processor);
    }

    private static File folderOf(Recording recording) {
        // The INFO file's parent directory is the recording's folder, where process writes every
        // file.
        return recording.getFile(FileType.INFO).getParentFile();
    }

    private List<Notification> notifications() {
        return shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    private byte[] stored(String key) throws Exception {
        // Stored bytes are served under /storage/group/sequence/name; openStream throws on an
        // error status, so an empty array means the service answered with no bytes.
        try (InputStream in = new URL(url + "/storage/" + key).openStream()) {
            return in.readAllBytes();
        }
    }

    private String session(String group) throws Exception {
        try (InputStream in = new URL(url + "/session/" + group).openStream()) {
            // The trim drops trailing line breaks, which is what lets the endsWith checks on the
            // session text match.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        }
    }

    private static String md5(byte[] bytes) throws Exception {
        // Sign 1 makes BigInteger read the digest as unsigned, and %032x pads leading zeros so the
        // hex string always has 32 digits.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
    }
}
