package io.lookback.sdk.upload;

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
import io.lookback.AppTestRunner;
import io.lookback.sdk.app.GlobalState;
import io.lookback.sdk.experience.FileType;
import io.lookback.sdk.experience.PreviewState;
import io.lookback.sdk.experience.ProcessingState;
import io.lookback.sdk.experience.Recording;
import java.io.File;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import stubs.server.Main;

/** Recordings through the upload pipeline as GlobalState joins it, against the stand-in server. */
@RunWith(AppTestRunner.class)
public class RecordingProcessorTest {
    private static final String TEAM = "team-token";
    /** A recording's files by the names the recorder writes; events.log is never uploaded. */
    private static final Map<String, String> FILES = Map.of("screen.m4v", "screen", "camera.m4v", "camera-",
            "info.json", "{\"userName\":\"tester\",\"totalDuration\":8.0}", "views.log", "v", "touches.log", "to",
            "orientation.log", "ori", "session-trace.log", "tr", "events.log", "events");

    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    private Main server;
    private String url;

    @Before
    public void startServer() throws Exception {
        Files.writeString(folder.newFile("team.json").toPath(), "{\"teamToken\":\"" + TEAM + "\"}");
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        url = "http://127.0.0.1:" + port;
        server = new Main(port, List.of(), folder.getRoot());
        server.start();
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    @Test
    public void discardedRecordingSkipsItsUploadsAndIsDiscarded() throws Exception {
        Recording recording = process(TEAM, PreviewState.DISCARDED);
        waitFor(() -> recording.getProcessingState() == ProcessingState.DONE);

        assertEquals(Map.of("SCREEN", 6L, "CAMERA", 7L, "INFO", 41L, "VIEWS", 1L, "TOUCHES", 2L,
                "ORIENTATION", 3L, "SESSION_TRACE", 2L), recording.state().fileSizes.sizes);
        String session = get("/session/" + recording.getId());
        assertTrue(session, session.contains("discarded"));
        assertFalse(session, session.contains("uploads prepared"));
        assertTrue(session, session.endsWith("stored files:"));
        assertFalse(new File(folderOf(recording), "events.log").exists());
    }

    @Test
    public void uploadWaitingForWifiResumesWhenWifiConnects() throws Exception {
        Recording recording = process(TEAM, PreviewState.ACCEPTED);
        waitFor(recording::hasRecoverableError);
        assertTrue(recording.getStatus(), recording.getStatus().startsWith("No Wi-Fi. Retrying in"));
        assertTrue(notifications().isEmpty());

        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo
                .newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> recording.getProcessingState() == ProcessingState.DONE);

        String group = recording.getId();
        String session = get("/session/" + group);
        for (String name : FILES.keySet()) {
            assertEquals(session, !name.equals("events.log"), session.contains(group + "/1/" + name + " "));
        }
        assertTrue(session, session.contains("reviewed"));
        String info = get("/storage/" + group + "/1/info.json");
        assertTrue(info, info.contains("\"screenVideoMd5sum\":\"" + md5("screen") + "\""));
        assertTrue(info, info.contains("\"userName\":\"tester\""));
    }

    @Test
    public void rejectedRecordingIsReported() throws Exception {
        Recording recording = process("unknown-team", PreviewState.ACCEPTED);
        waitFor(() -> !notifications().isEmpty());

        assertEquals(ProcessingState.CHECKSUMS_CALCULATED, recording.getProcessingState());
        Notification notification = notifications().get(0);
        assertEquals("Uploading error", notification.extras.getString(Notification.EXTRA_TITLE));
        String text = notification.extras.getString(Notification.EXTRA_TEXT);
        assertTrue(text, text.contains("Unknown team token unknown-team"));
    }

    private Recording process(String token, PreviewState choice) throws Exception {
        GlobalState state = GlobalState.globalState();
        Recording recording = state.recordingDb().newRecording();
        recording.setToken(token);
        recording.setUploadApiUrl(url);
        for (Map.Entry<String, String> file : FILES.entrySet()) {
            Files.writeString(new File(folderOf(recording), file.getKey()).toPath(), file.getValue());
        }
        recording.setPreviewState(choice);
        recording.setProcessingState(ProcessingState.EXPERIENCE_RECORDED);
        state.experienceProcessor().enqueue(recording);
        return recording;
    }

    private static File folderOf(Recording recording) {
        return recording.getFile(FileType.INFO).getParentFile();
    }

    private List<Notification> notifications() {
        return shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    private String get(String path) throws Exception {
        try (InputStream in = new URL(url + path).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        }
    }

    private static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, digest));
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
