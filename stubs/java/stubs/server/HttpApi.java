/*
 * STAND-IN (see Main): the HTTP part of the stand-in web service. State is Main's, shared with
 * the DDP part.
 *   POST /api/2/{preflight, recording-started, prepare-uploads, resume-uploads, group/part/uploaded,
 *                group/submit, group/review, group/discard}   the upload API (400 for an unknown
 *                team token or recording token)
 *   PUT  /storage/<group>/<sequence>/<file>?Content-Type=...  upload URLs given out above; keeps the
 *                bytes; 403 for a URL not given out or another Content-Type; GET reads them back
 *   GET  /session/<group>          what arrived for that group (the session URL)
 *   GET  /files/<name>             invitation configurations and images from the folder
 *   GET  /invitation?config=<name>[&email=<tester>][&action=add-configuration]
 *                                  an invitation link signed with InvitationParser's key
 *   GET  /app-login?email=<user>   an app-login link for ParseAuthActivity (new stamped token)
 */
package stubs.server;

import static stubs.server.DdpServer.map;
import static stubs.server.DdpServer.str;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.jsonwebtoken.JwtBuilder;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;
import io.lookback.awesome.tester.InvitationParser;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

class HttpApi {
    /** The names UploadUrls reads. */
    private static final List<String> FILE_NAMES = Arrays.asList("screen.m4v", "camera.m4v", "info.json",
            "touches.log", "views.log", "orientation.log", "events.log", "session-trace.log");

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final Main state;
    private final HttpServer server;

    private static class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    HttpApi(Main state, int port) throws IOException {
        this.state = state;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
    }

    void start() {
        server.start();
    }

    void stop() {
        server.stop(0);
    }

    private static Reply text(int status, String text) {
        return new Reply(status, "text/plain; charset=utf-8", (text + "\n").getBytes(StandardCharsets.UTF_8));
    }

    private static Reply json(int status, Map<String, Object> body) {
        return new Reply(status, "application/json", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, String> query(URI uri) {
        Map<String, String> query = new HashMap<>();
        if (uri.getRawQuery() != null) {
            for (String pair : uri.getRawQuery().split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            synchronized (state) {
                r = route(ex, body);
            }
        } catch (Exception e) {
            r = text(500, e.toString());
        }
        ex.getResponseHeaders().set("Content-Type", r.type);
        ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
        ex.getResponseBody().write(r.body);
        ex.close();
        Main.log("HTTP " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + r.status);
    }

    private Reply route(HttpExchange ex, byte[] body) throws IOException {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        Map<String, String> q = query(ex.getRequestURI());
        if (path.startsWith("/api/2/") && method.equals("POST")) {
            return api(path.substring("/api/2/".length()),
                    JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject());
        } else if (path.startsWith("/storage/")) {
            return storage(method, path.substring("/storage/".length()), q.get("Content-Type"),
                    ex.getRequestHeaders().getFirst("Content-Type"), body);
        } else if (path.startsWith("/session/")) {
            return session(path.substring("/session/".length()));
        } else if (path.startsWith("/files/")) {
            File file = new File(state.files, path.substring("/files/".length()));
            if (!file.isFile()) {
                return text(404, "No file " + file);
            }
            String type = URLConnection.guessContentTypeFromName(file.getName());
            return new Reply(200, type == null ? "application/octet-stream" : type, Files.readAllBytes(file.toPath()));
        } else if (path.equals("/invitation")) {
            return invitation(q);
        } else if (path.equals("/app-login")) {
            return appLogin(q);
        }
        return text(404, "Not found");
    }

    private Reply api(String call, JsonObject b) {
        String teamToken = str(b, "team_token");
        if (!state.knownTeamToken(teamToken)) {
            return json(400, map("error", "Unknown team token " + teamToken));
        }
        if (call.equals("preflight")) {
            return json(200, map());
        }
        String groupId = str(b, "group_id");
        if (groupId == null) {
            return json(400, map("error", "Missing group_id"));
        }
        Main.Group g = state.groups.computeIfAbsent(groupId, id -> new Main.Group(teamToken));
        boolean recordingTokenMatches = g.recordingToken != null && g.recordingToken.equals(str(b, "recording_token"));
        switch (call) {
            case "recording-started":
                g.events.add("recording started at " + str(b, "started_recording_at") + ", metadata "
                        + b.get("metadata") + ", options " + b.get("options"));
                return json(200, map());
            case "prepare-uploads":
                if (g.recordingToken == null) {
                    g.recordingToken = Main.newId();
                }
                g.events.add("uploads prepared, sdk " + str(b, "sdk_version"));
                Map<String, Object> prepared = uploadUrls(groupId, g, b.get("sequence").getAsInt(), FILE_NAMES);
                prepared.put("recording_token", g.recordingToken);
                prepared.put("session_name", "Session " + groupId);
                prepared.put("session_url", state.baseUrl + "/session/" + groupId);
                return json(200, prepared);
            case "resume-uploads":
                if (!recordingTokenMatches) {
                    return json(400, map("error", "Unknown recording token"));
                }
                List<String> names = new ArrayList<>();
                b.getAsJsonArray("files_list").forEach(name -> names.add(name.getAsString()));
                return json(200, uploadUrls(groupId, g, b.get("sequence").getAsInt(), names));
            case "group/part/uploaded":
                if (!recordingTokenMatches) {
                    return json(400, map("error", "Unknown recording token"));
                }
                g.events.add("part " + b.get("sequence") + " uploaded");
                return json(200, map("status", "ok"));
            case "group/submit":
                g.events.add("submitted, publish " + b.get("publish"));
                return json(200, map());
            case "group/review":
                g.events.add("reviewed, publish " + b.get("publish") + ", metadata " + b.get("metadata"));
                return json(200, map());
            case "group/discard":
                g.events.add("discarded, " + g.stored.size() + " stored files dropped");
                g.stored.clear();
                return json(200, map());
            default:
                return json(404, map("error", "Unknown call " + call));
        }
    }

    private static String contentType(String fileName) {
        return fileName.endsWith(".m4v") ? "video/mp4" : fileName.endsWith(".json") ? "application/json" : "text/plain";
    }

    private Map<String, Object> uploadUrls(String groupId, Main.Group g, int sequence, List<String> names) {
        Map<String, Object> urls = new LinkedHashMap<>();
        for (String name : names) {
            String key = groupId + "/" + sequence + "/" + name;
            state.uploadUrls.put(key, g);
            urls.put(name, state.baseUrl + "/storage/" + key + "?Content-Type=" + contentType(name));
        }
        return urls;
    }

    private Reply storage(String method, String key, String signedType, String sentType, byte[] body) {
        Main.Group g = state.uploadUrls.get(key);
        if (method.equals("GET")) {
            byte[] stored = g == null ? null : g.stored.get(key);
            return stored == null ? text(404, "Nothing stored at " + key) : new Reply(200, contentType(key), stored);
        }
        if (g == null || !method.equals("PUT")) {
            return text(403, "Not an upload URL: " + method + " " + key);
        }
        if (!contentType(key).equals(signedType) || !signedType.equals(sentType)) {
            return text(403, "Content-Type " + sentType + " does not match the upload URL's " + signedType);
        }
        g.stored.put(key, body);
        return new Reply(200, "text/plain", new byte[0]);
    }

    private Reply session(String groupId) {
        Main.Group g = state.groups.get(groupId);
        if (g == null) {
            return text(404, "No session group " + groupId);
        }
        StringBuilder page = new StringBuilder("session group " + groupId + "\nteam token " + g.teamToken
                + "\nrecording token " + g.recordingToken + "\nevents:\n");
        g.events.forEach(e -> page.append("  ").append(e).append('\n'));
        page.append("stored files:\n");
        g.stored.forEach((key, bytes) -> page.append("  ").append(key).append(" ").append(bytes.length).append(" bytes\n"));
        return text(200, page.toString().trim());
    }

    private Reply invitation(Map<String, String> q) {
        String config = q.get("config");
        if (config == null || !new File(state.files, config).isFile()) {
            return text(404, "No configuration " + config + " in " + state.files);
        }
        JwtBuilder jwt = Jwts.builder().claim(InvitationParser.CONFIGURATION_URL, state.baseUrl + "/files/" + config);
        if (q.containsKey("email")) {
            jwt.claim(InvitationParser.TESTER_EMAIL, q.get("email"));
        }
        return text(200, "lookback-am://" + q.getOrDefault("action", "setup-and-open") + "/"
                + jwt.signWith(SignatureAlgorithm.HS256, InvitationParser.JWT_SECRET.getBytes()).compact());
    }

    private Reply appLogin(Map<String, String> q) {
        Main.User user = state.users.get(q.get("email"));
        if (user == null) {
            return text(404, "No user " + q.get("email"));
        }
        // The app appends ":80" to a ddpEndpoint without "wss:", so a DDP listener on port 80 answers it.
        String jwt = Jwts.builder()
                .claim("ddpEndpoint", "ws://127.0.0.1")
                .claim("uploadApiEndpoint", state.baseUrl)
                .claim("stampedAuthToken", map("token", state.stamp(user), "when", System.currentTimeMillis()))
                .claim("user", map("id", user.id, "email", user.email))
                .signWith(SignatureAlgorithm.HS256, state.loginKey).compact();
        return text(200, "lookback-am://auth?token=" + jwt);
    }
}
