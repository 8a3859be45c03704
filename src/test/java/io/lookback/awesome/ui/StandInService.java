/*
 * Acts as a JUnit rule on top of TemporaryFolder. before() creates the folder and picks a free
 * loopback port, pointing the app's endpoint and websocket settings at it. It then writes a 4×4
 * PNG and a test.json for one test into the folder, and starts stubs.server.Main on that port with
 * the folder as its root. after() stops the server before TemporaryFolder removes the folder.
 * Tests compare what the app shows and stores against base and the constants.
 */
package io.lookback.awesome.ui;

import io.lookback.sdk.app.GlobalState;
import io.lookback.sdk.ui.StoredSettings;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import javax.imageio.ImageIO;
import org.junit.rules.TemporaryFolder;
import stubs.server.Main;

/**
 * The stand-in web service on a free 127.0.0.1 port, serving one test's configuration (test.json)
 * and the inviter's avatar, which is also the app icon; the app's settings point at it.
 */
public class StandInService extends TemporaryFolder {
    /**
     * Statically imported by TakingTestTest to check what the app took from test.json.
     */
    static final String TEST_ID = "test-1", TEAM_TOKEN = "team-1", APP = "com.example.shop";
    static final String MESSAGE = "Please buy something in the shop.", TESTER = "tess@example.com";

    /**
     * Set by before(); null until the rule has run.
     */
    String base;
    /**
     * The PNG bytes written as avatar.png.
     */
    byte[] image;
    private Main server;

    @Override
    protected void before() throws Throwable {
        // Creates the temporary folder; getRoot() is only usable after this.
        super.before();
        int port;
        // Binds to the loopback address on a free port, then closes so the server can bind the
        // same port.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = s.getLocalPort();
        }
        base = "http://127.0.0.1:" + port;
        StoredSettings settings = GlobalState.globalState().settings();
        settings.setEndpointUrl(base);
        // HTTP and websocket settings use the same port.
        settings.setDdpServerUrl("ws://127.0.0.1:" + port);

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Encodes a blank 4×4 RGB image as PNG; the same bytes are kept in image.
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        image = png.toByteArray();
        Files.write(new File(getRoot(), "avatar.png").toPath(), image);
        String avatar = base + "/files/avatar.png";
        // The app icon and the inviter's avatar point to the same URL under base.
        Files.writeString(new File(getRoot(), "test.json").toPath(), "{\"endpoint\": \"" + base + "\", \"testId\": \"" + TEST_ID
                + "\", \"teamToken\": \"" + TEAM_TOKEN + "\", \"appName\": \"Shop\", \"appIcon\": \"" + avatar
                + "\", \"message\": \"" + MESSAGE + "\", \"testerEmail\": \"" + TESTER + "\", \"packageName\": \"" + APP
                + "\", \"inviter\": {\"name\": \"Ann\", \"avatar\": \"" + avatar + "\"}}");
        server = new Main(port, Collections.emptyList(), getRoot());
        server.start();
    }

    @Override
    protected void after() {
        try {
            // Exceptions from stop are rethrown unchecked, because after() cannot throw checked
            // ones.
            server.stop();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        super.after();
    }

    /** The invitation link the stand-in issues for test.json. */
    String link() throws Exception {
        // Fetches /invitation?config=test.json from the running server, decodes it as UTF-8 and
        // trims surrounding whitespace. It works only between before() and after().
        return new String(new URL(base + "/invitation?config=test.json").openStream().readAllBytes(), StandardCharsets.UTF_8).trim();
    }
}
