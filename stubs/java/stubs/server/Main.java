/*
 * STAND-IN for the web service the app talks to; it is not that service. One process, listening
 * on 127.0.0.1 only, serves:
 * - DdpServer: DDP (version 1) over WebSocket for accounts and teams (login with email and
 *   sha-256 password digest or with a JWT carrying a stamped token issued here, createUser,
 *   newTeam, the teams-and-apps subscription);
 * - HttpApi: the HTTP upload API that io.lookback.sdk.upload.rest.UploadApi names, a storage that
 *   keeps what is PUT to the upload URLs, a page per session group showing what arrived,
 *   invitation configurations and images from a folder, and invitation and app-login links.
 * Users, teams, login tokens and session groups live in memory in this one object, shared by all
 * parts, and are gone when the process stops. One log line per request on stdout.
 *
 * Start: stubs/server.sh [--http 8080] [--ddp 3000] [--ddp 80 ...] [--files stubs/server/files]
 * (--ddp may repeat; app-login links send the app to ws://127.0.0.1:80). Point the app at it on
 * the Server screen: endpoint URL http://127.0.0.1:8080, DDP server URL ws://127.0.0.1:3000.
 */
package stubs.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

public class Main {
    final String baseUrl;
    final File files;
    /** Signs the app-login JWTs; new on every start, like the tokens it signs. */
    final byte[] loginKey = new byte[32];
    final Map<String, User> users = new HashMap<>(); // by email
    final Map<String, Team> teams = new LinkedHashMap<>(); // by id
    final Map<String, Group> groups = new HashMap<>(); // by group id
    final Map<String, Group> uploadUrls = new HashMap<>(); // storage key given out -> its group

    private final HttpApi http;
    private final List<DdpServer> ddp = new ArrayList<>();

    static class User {
        final String id = newId();
        final String email, digest, fullname;
        final Set<String> loginTokens = new HashSet<>();
        final List<String> teamIds = new ArrayList<>();

        User(String email, String digest, String fullname) {
            this.email = email;
            this.digest = digest;
            this.fullname = fullname;
        }
    }

    static class Team {
        final String id = newId();
        final String token = newId();
        final String name;

        Team(String name) {
            this.name = name;
        }
    }

    static class Group {
        final String teamToken;
        String recordingToken;
        final List<String> events = new ArrayList<>();
        final Map<String, byte[]> stored = new TreeMap<>();

        Group(String teamToken) {
            this.teamToken = teamToken;
        }
    }

    public Main(int httpPort, List<Integer> ddpPorts, File files) throws Exception {
        baseUrl = "http://127.0.0.1:" + httpPort;
        this.files = files;
        new SecureRandom().nextBytes(loginKey);
        http = new HttpApi(this, httpPort);
        for (int port : ddpPorts) {
            ddp.add(new DdpServer(this, port));
        }
    }

    public void start() {
        http.start();
        ddp.forEach(DdpServer::start);
        log("stand-in web service: HTTP " + baseUrl + ", DDP ports " + ddp.stream().map(d -> d.getPort()).toList()
                + ", files from " + files.getAbsolutePath());
    }

    public void stop() throws Exception {
        http.stop();
        for (DdpServer d : ddp) {
            d.stop();
        }
    }

    static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    static void log(String line) {
        System.out.println(Instant.now() + " " + line);
    }

    /** A new login token for the user, as a login or an app-login link hands out. */
    String stamp(User user) {
        String token = newId();
        user.loginTokens.add(token);
        return token;
    }

    User userById(String id) {
        return users.values().stream().filter(u -> u.id.equals(id)).findFirst().orElse(null);
    }

    /** Tokens of the teams made over DDP and of the invitation configurations in the folder. */
    boolean knownTeamToken(String token) {
        if (teams.values().stream().anyMatch(t -> t.token.equals(token))) {
            return true;
        }
        File[] configs = files.listFiles((dir, name) -> name.endsWith(".json"));
        for (File config : configs == null ? new File[0] : configs) {
            try {
                JsonObject c = JsonParser.parseString(Files.readString(config.toPath())).getAsJsonObject();
                if (c.has("teamToken") && Objects.equals(c.get("teamToken").getAsString(), token)) {
                    return true;
                }
            } catch (Exception e) {
                // not a configuration
            }
        }
        return false;
    }

    public static void main(String[] args) throws Exception {
        int httpPort = 8080;
        List<Integer> ddpPorts = new ArrayList<>();
        File files = new File("stubs/server/files");
        for (int i = 0; i < args.length; i += 2) {
            String value = i + 1 < args.length ? args[i + 1] : "";
            switch (args[i]) {
                case "--http": httpPort = Integer.parseInt(value); break;
                case "--ddp": ddpPorts.add(Integer.parseInt(value)); break;
                case "--files": files = new File(value); break;
                default:
                    System.err.println("usage: Main [--http PORT] [--ddp PORT]... [--files DIR]");
                    System.exit(2);
            }
        }
        if (ddpPorts.isEmpty()) {
            ddpPorts.add(3000);
        }
        new Main(httpPort, ddpPorts, files).start();
    }
}
