/*
 * STAND-IN (see Main): the DDP part of the stand-in web service. DDP version 1 over WebSocket:
 * connect, method (login, createUser, newTeam) with result and updated, sub of teams-and-apps
 * with added and ready. State is Main's, shared with the HTTP part.
 */
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.Jwts;

import org.java_websocket.WebSocket;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Answers DDP version 1 messages that arrive over WebSocket on a loopback port. onMessage parses
 * each JSON text and handles connect, method and sub while holding a lock on the shared Main
 * state, then logs one line per message. Methods go through call, which logs a connection in by
 * email and password digest, logs it in by a JWT signed with Main's loginKey, creates a user, or
 * creates a team. The static connections map is filled on open and emptied on close, and records
 * each socket's user and subscription ids. It is shared by every listener, so a new team is pushed
 * as an added message to each subscribed socket of its owner.
 */
class DdpServer extends WebSocketServer {
    private static final String TEAMS_AND_APPS = "teams-and-apps";
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final Main state;
    /** Connections of every DDP listener of this process, so a new team reaches all of them. */
    private static final Map<WebSocket, Connection> connections = new ConcurrentHashMap<>();

    private static class Connection {
        String userId;
        final Set<String> subscriptions = new HashSet<>();
    }

    /** A method error; the reason is what the app shows. */
    private static class Failure extends Exception {
        final int code;

        Failure(int code, String reason) {
            super(reason);
            this.code = code;
        }
    }

    DdpServer(Main state, int port) {
        super(new InetSocketAddress("127.0.0.1", port));
        this.state = state;
    }

    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    static String str(JsonObject o, String name) {
        JsonElement e = o == null ? null : o.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static JsonObject obj(JsonObject o, String name) {
        JsonElement e = o == null ? null : o.get(name);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    private static void send(WebSocket ws, Map<String, Object> message) {
        ws.send(GSON.toJson(message));
    }

    /**
     * Java-WebSocket 1.3.0's stop() closes open connections while holding the set its selector
     * thread locks to drop a closing one, and can deadlock: close them first, outside that lock.
     */
    @Override
    public void stop() throws IOException, InterruptedException {
        List<WebSocket> open;
        synchronized (connections()) {
            open = new ArrayList<>(connections());
        }
        open.forEach(ws -> ws.close(CloseFrame.GOING_AWAY));
        super.stop();
    }

    @Override
    public void onOpen(WebSocket ws, ClientHandshake handshake) {
        connections.put(ws, new Connection());
    }

    @Override
    public void onClose(WebSocket ws, int code, String reason, boolean remote) {
        connections.remove(ws);
    }

    @Override
    public void onError(WebSocket ws, Exception e) {
        Main.log("DDP :" + getPort() + " error " + e);
    }

    @Override
    public void onMessage(WebSocket ws, String text) {
        JsonObject m = JsonParser.parseString(text).getAsJsonObject();
        String msg = str(m, "msg");
        String id = str(m, "id");
        String what = Objects.toString(msg);
        String outcome;
        synchronized (state) {
            Connection c = connections.get(ws);
            switch (what) {
                case "connect":
                    JsonArray support = m.getAsJsonArray("support");
                    if ("1".equals(str(m, "version")) || support != null && support.contains(JsonParser.parseString("\"1\""))) {
                        send(ws, map("msg", "connected", "session", Main.newId()));
                        outcome = "connected";
                    } else {
                        send(ws, map("msg", "failed", "version", "1"));
                        outcome = "failed";
                    }
                    break;
                case "method":
                    what += " " + str(m, "method");
                    JsonArray params = m.getAsJsonArray("params");
                    JsonObject param = params != null && params.size() > 0 && params.get(0).isJsonObject()
                            ? params.get(0).getAsJsonObject() : new JsonObject();
                    Map<String, Object> reply = map("msg", "result", "id", id);
                    try {
                        reply.put("result", call(c, str(m, "method"), param));
                        outcome = "ok";
                    } catch (Failure f) {
                        reply.put("error", map("error", f.code, "reason", f.getMessage(),
                                "message", f.getMessage() + " [" + f.code + "]"));
                        outcome = "error: " + f.getMessage();
                    }
                    send(ws, reply);
                    send(ws, map("msg", "updated", "methods", List.of(id)));
                    break;
                case "sub":
                    what += " " + str(m, "name");
                    if (!TEAMS_AND_APPS.equals(str(m, "name"))) {
                        send(ws, map("msg", "nosub", "id", id, "error",
                                map("error", 404, "reason", "Subscription '" + str(m, "name") + "' not found")));
                        outcome = "nosub";
                        break;
                    }
                    c.subscriptions.add(id);
                    Main.User user = state.userById(c.userId);
                    if (user != null) {
                        for (String teamId : user.teamIds) {
                            sendTeam(ws, state.teams.get(teamId));
                        }
                        send(ws, map("msg", "added", "collection", "users", "id", user.id,
                                "fields", map("profile", map("fullname", user.fullname))));
                    }
                    send(ws, map("msg", "ready", "subs", List.of(id)));
                    outcome = user == null ? "ready, not logged in" : "ready, " + user.teamIds.size() + " teams";
                    break;
                // Messages such as ping and unsub fall here and get no reply in this stub, whereas
                // a DDP server answers ping with pong and unsub with nosub.
                default:
                    outcome = "ignored";
            }
        }
        Main.log("DDP :" + getPort() + " " + what + " -> " + outcome);
    }

    private static void sendTeam(WebSocket ws, Main.Team team) {
        send(ws, map("msg", "added", "collection", "teams", "id", team.id,
                "fields", map("name", team.name, "token", team.token)));
    }

    private Object call(Connection c, String method, JsonObject p) throws Failure {
        switch (Objects.toString(method)) {
            case "login":
                if (p.has("isJWTLogin")) {
                    return loginWithJwt(c, str(p, "JWT"));
                }
                Main.User user = state.users.get(str(obj(p, "user"), "email"));
                if (user == null) {
                    throw new Failure(403, "User not found");
                }
                if (!Objects.equals(user.digest, str(obj(p, "password"), "digest"))) {
                    throw new Failure(403, "Incorrect password");
                }
                return logIn(c, user, state.stamp(user));
            case "createUser":
                String email = str(p, "email");
                if (state.users.containsKey(email)) {
                    throw new Failure(403, "Email already exists.");
                }
                Main.User created = new Main.User(email, str(obj(p, "password"), "digest"), str(obj(p, "profile"), "fullname"));
                state.users.put(email, created);
                return logIn(c, created, state.stamp(created));
            case "newTeam":
                Main.User owner = state.userById(c.userId);
                if (owner == null) {
                    throw new Failure(403, "You must be logged in to create a team");
                }
                Main.Team team = new Main.Team(str(p, "name"));
                state.teams.put(team.id, team);
                owner.teamIds.add(team.id);
                connections.forEach((other, oc) -> {
                    if (owner.id.equals(oc.userId) && !oc.subscriptions.isEmpty()) {
                        sendTeam(other, team);
                    }
                });
                return map("id", team.id);
            default:
                throw new Failure(404, "Method '" + method + "' not found");
        }
    }

    /** The JWT of an app-login link (HttpApi): signed here and carrying a token stamped here. */
    private Object loginWithJwt(Connection c, String jwt) throws Failure {
        Claims claims;
        try {
            claims = Jwts.parser().setSigningKey(state.loginKey).parseClaimsJws(jwt).getBody();
        } catch (JwtException | IllegalArgumentException e) {
            throw new Failure(403, "Invalid login token");
        }
        Map<?, ?> user = claims.get("user", Map.class);
        Map<?, ?> stamped = claims.get("stampedAuthToken", Map.class);
        Main.User u = user == null ? null : state.userById((String) user.get("id"));
        String token = stamped == null ? null : (String) stamped.get("token");
        if (u == null || !u.loginTokens.contains(token)) {
            throw new Failure(403, "You've been logged out by the server. Please log in again.");
        }
        return logIn(c, u, token);
    }

    private static Map<String, Object> logIn(Connection c, Main.User user, String token) {
        c.userId = user.id;
        return map("id", user.id, "token", token);
    }
}
