/*
 * Drives a DDP session for login, signup and team creation, posting each outcome as an event on
 * the UI bus and passing collection messages to DataUpdater. login and signup store the
 * credentials and, if the client is not connected, call connect. The listener's connected callback
 * then sends the pending request, choosing login or signup by whether userFullName is null. RPC
 * replies are handled under the object's lock, which the public methods share. Each successful
 * connect starts a guard thread that logs out after five idle minutes.
 */
package io.lookback.awesome.ddp;

import com.keysolutions.ddpclient.DDPClient;
import com.keysolutions.ddpclient.DDPListener;

import io.lookback.awesome.data.JwtLogin;
import io.lookback.awesome.data.UserCredentials;
import io.lookback.awesome.ddp.event.LoginFailedEvent;
import io.lookback.awesome.ddp.event.LoginSucceededEvent;
import io.lookback.awesome.ddp.event.NewTeamFailedEvent;
import io.lookback.awesome.ddp.event.NewTeamSucceededEvent;
import io.lookback.awesome.ddp.event.SignupFailedEvent;
import io.lookback.awesome.ddp.event.SignupSucceededEvent;
import io.lookback.awesome.ddp.rpc.CreateUser;
import io.lookback.awesome.ddp.rpc.Login;
import io.lookback.awesome.ddp.rpc.NewTeam;
import io.lookback.sdk.app.GlobalState;
import io.lookback.sdk.ui.bus.UiBus;
import io.lookback.sdk.util.Log;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.Observer;

/**
 * Implements highest level DDP app logic: login, signup, newTeam, session timeout and data
 * updates.
 */
public class Ddp {
    /**
     * 5 × 60 × 1000 = 300000 ms, used both as the guard's sleep interval and as the idle limit.
     */
    private static final long TIMEOUT_MILLIS = 5 * 60 * 1000;
    private static final String LOGIN_RPC = "login";
    private static final String NEW_TEAM_RPC = "newTeam";
    private static final String SIGNUP_RPC = "createUser";

    final DDPClient client;
    final DataUpdater dataUpdater;
    final UiBus uiBus;
    /**
     * Credentials of the pending or current login or signup. They are set before any RPC that
     * reads them.
     */
    UserCredentials userCredentials;
    /**
     * volatile because the listener thread clears it without the lock when the connection closes:
     * taking the lock there could deadlock with logout, which holds it while closing the socket.
     */
    volatile boolean loggedIn;
    /**
     * Time in milliseconds of the last activity. justUsed writes it without the lock from listener
     * callbacks, and the guard thread reads it; volatile makes those writes visible across
     * threads.
     */
    volatile long lastUse = 0;
    /**
     * Non-null only for a signup: login sets it to null and signup sets it. The connect callbacks
     * use it to pick the request to send and the failure event to post.
     */
    private String userFullName;

    /**
     * Only the host, port and scheme of the server URI are used; the third client argument is true
     * only for a "wss" scheme. A URI without an explicit port gives -1 from getPort, which is
     * passed on unchanged. A malformed URI is rethrown unchecked.
     */
    public Ddp(DataUpdater dataUpdater, UiBus uiBus, String server) {
        this.uiBus = uiBus;
        try {
            final URI uri = new URI(server);
            client = new DDPClient(uri.getHost(), uri.getPort(), "wss".equals(uri.getScheme()));
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
        client.addObserver(createListener());
        this.dataUpdater = dataUpdater;
        loggedIn = false;
    }

    /**
     * arrayOf(param) wraps one argument into the Object[] the client's call takes, and arrayOf()
     * gives the empty array used for the subscription.
     */
    static Object[] arrayOf(Object... os) {
        return os;
    }

    /**
     * Sends one RPC with a single parameter. The reply callback records activity, then, under the
     * Ddp lock, hands the "result" map to onSuccess when there is no "error" entry, or the error's
     * reason string to onFailure. Any throwable from the handler is logged and reported instead of
     * propagated.
     */
    private void callRpcMethod(final String methodName, Object param, final RpcResultHandler rpcHandler) {
        Log.i("DDP sending '" + methodName + "'");
        client.call(methodName, arrayOf(param), new DDPListener() {
            @Override
            public void onResult(java.util.Map<String, Object> result) {
                justUsed();
                try {
                    synchronized (Ddp.this) {
                        if (result.get("error") == null) {
                            Log.i("DDP '" + methodName + "' succeeded");
                            rpcHandler.onSuccess(Util.getMapField(result, "result"));
                        } else {
                            Log.i("DDP '" + methodName + "' failed");
                            Map<String, Object> error = Util.getMapField(result, "error");
                            String reason = Util.getStringField(error, "reason");
                            rpcHandler.onFailure(reason);
                        }
                    }
                } catch (Throwable e) {
                    Log.e(e.toString());
                    GlobalState.globalState().crashReporter().reportThrowable(e);
                }
            }
        });
    }

    private Observer createListener() {
        return new Observer() {
            public void update(java.util.Observable observable, Object msg) {
                // Types not listed in the switch are ignored. Data messages count as activity;
                // connection events do not.
                Message message = new Message((Map) msg);
                switch (message.type()) {
                    case "connected":
                        onConnectSucceeded();
                        break;
                    case "failed":
                        onConnectFailed();
                        break;
                    case "added":
                        justUsed();
                        dataUpdater.addToCollection(message.getCollectionName(), message.getId(), message.getFields());
                        break;
                    case "changed":
                        justUsed();
                        dataUpdater.changeInCollection(message.getCollectionName(), message.getId(), message.getFields(), message.getCleared());
                        break;
                    case "removed":
                        justUsed();
                        dataUpdater.removeFromCollection(message.getCollectionName(), message.getId());
                        break;
                    case "closed":
                        Log.i("DDP disconnected");
                        // A dropped connection ends the login, so the next login connects again.
                        loggedIn = false;
                        break;
                }
            }
        };
    }

    /**
     * Uses the JWT form whenever the credentials carry a jwt, and otherwise email with password
     * hash.
     */
    private Object createLoginParam() {
        if (userCredentials.jwt() == null) {
            return new Login(userCredentials.email(), userCredentials.passwordSha256());
        } else {
            return new JwtLogin(userCredentials.jwt());
        }
    }

    final long now() {
        return System.currentTimeMillis();
    }

    /**
     * Posts the failure event for whichever request was pending, judged by userFullName.
     */
    final synchronized void onConnectFailed() {
        Log.i("DDP sendConnect failed");
        if (userFullName == null) {
            uiBus.post(new LoginFailedEvent("Connecting to DDP server failed"));
        } else {
            uiBus.post(new SignupFailedEvent("Connecting to DDP server failed"));
        }
    }

    /**
     * Starts a new guard thread on every successful connect, then sends the pending login or
     * signup.
     */
    final synchronized void onConnectSucceeded() {
        startTimeoutGuard();
        Log.i("DDP sendConnect succeeded");
        if (userFullName == null) {
            sendLogin();
        } else {
            sendSignup();
        }
    }

    private void sendConnect() {
        Log.i("DDP sending 'connect'");
        client.connect();
    }

    private void sendLogin() {
        callRpcMethod(LOGIN_RPC, createLoginParam(), new RpcResultHandler() {
            @Override
            public void onFailure(String reason) {
                uiBus.post(new LoginFailedEvent(reason));
            }

            @Override
            public void onSuccess(Map<String, Object> result) {
                // Marks the session logged in before posting. For a JWT login, the id and token
                // from the server result become the posted credentials; an email login posts the
                // credentials as given.
                loggedIn = true;
                if (userCredentials.jwt() != null) {
                    String user_id = result.get("id").toString();
                    String user_token = result.get("token").toString();
                    uiBus.post(new LoginSucceededEvent(UserCredentials.tokenCredentialsWithEmail(user_id, user_token, userCredentials.email())));
                } else {
                    uiBus.post(new LoginSucceededEvent(userCredentials));
                }
                // Subscribing only after a successful login lets the server's added messages fill
                // LocalData through DataUpdater.
                client.subscribe("teams-and-apps", arrayOf(), null);
            }
        });
    }

    private void sendNewTeam(String teamName) {
        callRpcMethod(NEW_TEAM_RPC, new NewTeam(teamName), new RpcResultHandler() {
            @Override public void onFailure(String reason) {
                uiBus.post(new NewTeamFailedEvent(reason));
            }

            @Override public void onSuccess(Map<String, Object> result) {
                uiBus.post(new NewTeamSucceededEvent());
            }
        });
    }

    private void sendSignup() {
        callRpcMethod(SIGNUP_RPC, CreateUser.newUser(userFullName, userCredentials.email(), userCredentials.passwordSha256()),
            new RpcResultHandler() {
            @Override
            public void onFailure(String reason) {
                uiBus.post(new SignupFailedEvent(reason));
            }

            @Override
            public void onSuccess(Map<String, Object> result) {
                loggedIn = true;
                uiBus.post(new SignupSucceededEvent());
                client.subscribe("teams-and-apps", arrayOf(), null);
            }
        });
    }

    /**
     * Sleeps outside the lock, then checks idleness under it. Because lastUse must be a full
     * interval old, logout comes five to ten minutes after the last use. Example: connect at 0 and
     * last use at minute 1; at minute 5, 1+5 < 5 fails, and at minute 10, 6 < 10 holds, so it logs
     * out. The thread ends after logging out or when interrupted.
     */
    private void startTimeoutGuard() {
        new Thread(new Runnable() {
            @SuppressWarnings("InfiniteLoopStatement")
            public void run() {
                while (true) {
                    try {
                        Thread.sleep(TIMEOUT_MILLIS);
                    } catch (InterruptedException e) {
                        return;
                    }
                    synchronized (Ddp.this) {
                        long now = now();
                        if (lastUse + TIMEOUT_MILLIS < now) {
                            logout();
                            return;
                        }
                    }
                }
            }
        }).start();
    }

    public synchronized boolean isLoggedIn() {
        return loggedIn;
    }

    public void justUsed() {
        lastUse = now();
    }

    /**
     * If already logged in, posts success with the given credentials without contacting the
     * server. Otherwise it stores them, clears userFullName to mark a login, and either sends the
     * login now or connects first so onConnectSucceeded sends it.
     */
    public synchronized void login(UserCredentials userCredentials) {
        justUsed();
        if (loggedIn) {
            uiBus.post(new LoginSucceededEvent(userCredentials));
        } else {
            this.userCredentials = userCredentials;
            userFullName = null;
            if (client.getState() == DDPClient.CONNSTATE.Connected) {
                sendLogin();
            } else {
                sendConnect();
            }
        }
    }

    /**
     * Clears the flag before disconnecting; the "closed" listener also clears it, without the
     * lock.
     */
    public synchronized void logout() {
        loggedIn = false;
        client.disconnect();
    }

    public synchronized void newTeam(String teamName) {
        justUsed();
        sendNewTeam(teamName);
    }

    /**
     * Follows the same connect-or-send path as login, but setting userFullName marks the request
     * as a signup. There is no shortcut when already logged in.
     */
    public synchronized void signup(UserCredentials userCredentials, String fullName) {
        justUsed();
        this.userCredentials = userCredentials;
        this.userFullName = fullName;
        if (client.getState() == DDPClient.CONNSTATE.Connected) {
            sendSignup();
        } else {
            sendConnect();
        }
    }

    /**
     * Callback pair for one RPC; both methods run while holding the Ddp lock.
     */
    interface RpcResultHandler {
        void onFailure(String reason);
        void onSuccess(Map<String, Object> result);
    }
}
