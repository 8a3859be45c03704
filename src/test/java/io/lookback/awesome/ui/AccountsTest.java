/*
 * Drives the app's account and team screens end to end against a stubs.server Main listening on
 * free loopback ports. Before each test the app's endpoint and DDP settings are pointed at that
 * service and the backend reconnects; after each test the service is stopped. Tests fill forms
 * through Robolectric, then use Wait.until so the backend's threads and the main looper can
 * finish. Only then do they check started activities, error dialogs, stored credentials and
 * settings. createAccount signs up directly through Backend and is the shared way to reach a
 * logged-in state.
 */
package io.lookback.awesome.ui;

import static io.lookback.Wait.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import io.lookback.AppTestRunner;
import io.lookback.awesome.EnterpriseActivity;
import io.lookback.awesome.R;
import io.lookback.awesome.app.Backend;
import io.lookback.awesome.app.GlobalAppState;
import io.lookback.awesome.data.LocalData;
import io.lookback.awesome.data.UserCredentials;
import io.lookback.sdk.app.GlobalState;
import io.lookback.sdk.ui.StoredSettings;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import stubs.server.Main;

/** Accounts and teams against the in-process stand-in service (stubs.server). */
@RunWith(AppTestRunner.class)
public class AccountsTest {
    /** Its "~~~" puts a '-' into the base64url of any JSON holding it, as in an app-login link's JWT. */
    private static final String EMAIL = "ann~~~@example.com";
    private static final String PASSWORD = "secret";

    /**
     * Process-wide singletons; AppTestRunner clears them between tests, so each test instance gets
     * fresh ones.
     */
    private final Backend backend = GlobalAppState.globalAppState().backend();
    private final LocalData localData = GlobalAppState.globalAppState().localData();
    private final StoredSettings settings = GlobalState.globalState().settings();
    /**
     * Fixed for the whole test, so a service restarted by startService keeps the same HTTP
     * endpoint, while DDP ports are picked anew on each start.
     */
    private final int httpPort = freePort();
    private Main service;

    @Before
    public void pointAppAtStandIn() throws Exception {
        startService();
    }

    /** Starts the stand-in on free ports (plus any extra DDP ports) and points the app at it. */
    private void startService(Integer... extraDdpPorts) throws Exception {
        // Example: extraDdpPorts {80} gives ddpPorts {free, 80}. copyOf pads the array with nulls,
        // which arraycopy then fills. The app is pointed only at the first port.
        Integer[] ddpPorts = Arrays.copyOf(new Integer[] {freePort()}, 1 + extraDdpPorts.length);
        System.arraycopy(extraDdpPorts, 0, ddpPorts, 1, extraDdpPorts.length);
        service = start(httpPort, ddpPorts);
        // reloadDdp comes after both URLs are stored, so the reconnect uses the new ones.
        settings.setEndpointUrl("http://127.0.0.1:" + httpPort);
        settings.setDdpServerUrl("ws://127.0.0.1:" + ddpPorts[0]);
        backend.reloadDdp();
    }

    @After
    public void stopStandIn() throws Exception {
        service.stop();
    }

    @Test
    public void signUpFormErrorsSendNothing() {
        SignupActivity form = signUp("", "", "", "");
        String required = form.getString(R.string.error_field_required);
        for (int field : new int[] {R.id.signup_user_name, R.id.signup_email_address, R.id.signup_password, R.id.signup_password_repeat}) {
            assertEquals(required, text(form, field).getError());
        }
        // The name is valid, the email has no '@', and the repeat differs, so only the email and
        // repeat fields get errors.
        form = signUp("Ann", "ann.example.com", PASSWORD, "other");
        assertNull(text(form, R.id.signup_user_name).getError());
        assertEquals(form.getString(R.string.error_invalid_email), text(form, R.id.signup_email_address).getError());
        assertEquals(form.getString(R.string.error_passwords_dont_match), text(form, R.id.signup_password_repeat).getError());
        // No progress fragment means the form never started a request.
        assertNull(form.getFragmentManager().findFragmentByTag("progress"));
    }

    @Test
    public void signUpCreatesAccountAndShowsReasonForTakenEmail() {
        SignupActivity form = signUp("Ann", EMAIL, PASSWORD, PASSWORD);
        assertStarted(ChooseTeamActivity.class, form);
        assertEquals(EMAIL, localData.getCredentials().email());
        // A second sign-up with the same EMAIL on the same service must be refused, with the
        // server's reason shown in a dialog.
        signUp("Bob", EMAIL, "other", "other");
        assertEquals("Email already exists.", errorMessage());
    }

    @Test
    public void logInShowsReasonOrOpensChooseTeam() {
        createAccount();
        // Reconnects before the form's login, so that login does not run on the session
        // createAccount left open.
        backend.reloadDdp();
        LoginActivity form = logIn("wrong");
        assertEquals("Incorrect password", errorMessage());
        // A failed login stores no credentials.
        assertNull(localData.getCredentials());
        text(form, R.id.login_password).setText(PASSWORD);
        form.findViewById(R.id.login_button).performClick();
        assertStarted(ChooseTeamActivity.class, form);
        // The stored digest equals the one fromPlainTextPassword derives from the same plain
        // password.
        assertEquals(UserCredentials.fromPlainTextPassword(EMAIL, PASSWORD).passwordSha256(),
                localData.getCredentials().passwordSha256());
    }

    @Test
    public void authLinkReconnectsToItsEndpointsAndLogsIn() throws Exception {
        // Stopped first so the restart can bind httpPort again.
        service.stop();
        startService(80); // the link names ws://127.0.0.1, to which the app adds :80
        createAccount();
        settings.setDdpServerUrl("ws://127.0.0.1:1"); // only the link may bring the app back
        settings.setEndpointUrl("http://127.0.0.1:1");
        backend.reloadDdp();
        // The service's /app-login page answers with the login link for EMAIL as plain text,
        // fetched here directly over HTTP.
        String link = new String(new URL("http://127.0.0.1:" + httpPort + "/app-login?email=" + EMAIL)
                .openStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        // The link arrives as a VIEW intent, the way a tapped link would.
        ParseAuthActivity auth = Robolectric.buildActivity(ParseAuthActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
        auth.findViewById(R.id.registerButton).performClick();
        assertStarted(ChooseTeamActivity.class, auth);
        // The link replaced both unreachable port-1 URLs: DDP now ends in :80, and the endpoint is
        // back on httpPort.
        assertEquals("ws://127.0.0.1:80", settings.getDdpServerUrl());
        assertEquals("http://127.0.0.1:" + httpPort, settings.getEndpointUrl());
        UserCredentials stored = localData.getCredentials();
        assertEquals(EMAIL, stored.email());
        assertNotNull(stored.id());
        assertNotNull(stored.token());
    }

    @Test
    public void droppedConnectionEndsTheLogin() throws Exception {
        createAccount();
        service.stop(); // closes the app's connection
        until(() -> !backend.isLoggedIn()); // so the next login connects again
    }

    @Test
    public void enterprisePageOpensOrganisationsAppLogin() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_enterprise_button).performClick();
        Intent enterprise = assertStarted(EnterpriseActivity.class, login);
        Activity page = Robolectric.buildActivity(EnterpriseActivity.class, enterprise).setup().get();
        // The spaces around the address check that the page trims its input.
        text(page, R.id.organization_edittext).setText(" 127.0.0.1:" + httpPort + " ");
        page.findViewById(R.id.go_button).performClick();
        Intent view = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The page builds an https URL from the typed host and port and appends platform=android;
        // only the intent is checked, nothing is fetched.
        assertEquals("https://127.0.0.1:" + httpPort + "/app-login?platform=android", view.getDataString());
    }

    @Test
    public void serverSettingsSaveReconnectsAndResetRestoresDefaults() throws Exception {
        createAccount();
        // A second service on its own ports, with no account on it.
        int otherHttp = freePort();
        int otherDdp = freePort();
        Main other = start(otherHttp, otherDdp);
        try {
            Activity screen = Robolectric.buildActivity(ServerActivity.class).setup().get();
            assertEquals(settings.getDdpServerUrl(), text(screen, R.id.server_ddp_server_url).getText().toString());
            text(screen, R.id.server_endpoint_url).setText("http://127.0.0.1:" + otherHttp);
            text(screen, R.id.server_ddp_server_url).setText("ws://127.0.0.1:" + otherDdp);
            // Saving finishes the screen, stores the new endpoint and ends the current login.
            screen.findViewById(R.id.server_save_button).performClick();
            assertTrue(screen.isFinishing());
            assertEquals("http://127.0.0.1:" + otherHttp, settings.getEndpointUrl());
            assertFalse(backend.isLoggedIn());
            logIn(PASSWORD); // the account lives on the first service only
            assertEquals("User not found", errorMessage());
            createAccount(); // now logged in on the saved server

            screen = Robolectric.buildActivity(ServerActivity.class).setup().get();
            screen.findViewById(R.id.server_reset_button).performClick();
            assertFalse(backend.isLoggedIn()); // the saved server's connection is gone
            assertEquals(settings.getDefaultDdpServerUrl(), settings.getDdpServerUrl());
            assertEquals(settings.getDefaultEndpointUrl(), settings.getEndpointUrl());
            assertFalse(settings.getOverrideEndpoints());
        } finally {
            other.stop();
        }
    }

    @Test
    public void chooseTeamListsServiceTeamsSortedAndCreatesTeams() {
        // createAccount only logs in through Backend; here its credentials are also stored
        // locally.
        localData.setCredentials(createAccount());
        ChooseTeamActivity choose = Robolectric.buildActivity(ChooseTeamActivity.class).setup().get();
        choose.findViewById(R.id.add_team).performClick();
        Intent create = assertStarted(CreateTeamActivity.class, choose);
        // An empty name is rejected on the form. "beta" is added before "Alpha", so the list order
        // below comes from sorting, not from insertion.
        createTeam(create, "");
        createTeam(create, "beta");
        createTeam(create, "Alpha");
        ListView list = choose.findViewById(R.id.team_list);
        shadowOf(list).populateItems();
        // Alpha is listed before beta although beta was created first.
        assertEquals("Alpha", ((TextView) list.getChildAt(0)).getText().toString());
        assertEquals("beta", ((TextView) list.getChildAt(1)).getText().toString());
        // Picking a row stores it as the chosen team and moves on to recording.
        list.getChildAt(0).performClick();
        assertEquals("Alpha", localData.getChosenTeam().name);
        assertStarted(RecordingActivity.class, choose);
    }

    @Test
    public void drawerShowsLinesByLoginStateAndLogsOut() {
        // The controller is kept so the activity can be paused and resumed later.
        ActivityController<InvitationsActivity> controller = Robolectric.buildActivity(InvitationsActivity.class).setup();
        InvitationsActivity drawer = controller.get();
        assertLines(drawer, View.VISIBLE, View.GONE);
        localData.setCredentials(createAccount());
        backend.newTeam("Team");
        // newTeam runs on the backend's threads; waits until the team reaches LocalData before the
        // drawer is refreshed.
        until(() -> localData.getTeams().size() == 1);
        // The pause and resume let the drawer show the new login and team.
        controller.pause().resume();
        assertLines(drawer, View.GONE, View.VISIBLE);
        assertEquals(EMAIL, text(drawer, R.id.account_name_line).getText().toString());

        drawer.findViewById(R.id.log_out_line).performClick();
        assertNull(localData.getCredentials());
        assertTrue(localData.getTeams().isEmpty());
        assertFalse(backend.isLoggedIn());
        assertLines(drawer, View.VISIBLE, View.GONE);
        Intent next = assertStarted(InvitationsActivity.class, drawer);
        // The relaunch carries FLAG_ACTIVITY_CLEAR_TASK, so no logged-in screen stays behind it.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    // Helpers

    private static void assertLines(Activity a, int loggedOutLines, int loggedInLines) {
        // The sign-up and log-in lines share one expected visibility; the three account lines
        // share the other.
        assertEquals(loggedOutLines, a.findViewById(R.id.sign_up_line).getVisibility());
        assertEquals(loggedOutLines, a.findViewById(R.id.log_in_line).getVisibility());
        for (int line : new int[] {R.id.account_name_line, R.id.record_line, R.id.log_out_line}) {
            assertEquals(loggedInLines, a.findViewById(line).getVisibility());
        }
    }

    /** Signs up through the backend, as the sign-up screen does, and stays logged in. */
    private UserCredentials createAccount() {
        UserCredentials credentials = UserCredentials.fromPlainTextPassword(EMAIL, PASSWORD);
        backend.signup(credentials, "Ann");
        // Sign-up happens on the backend's threads, so this waits until the backend reports being
        // logged in.
        until(backend::isLoggedIn);
        return credentials;
    }

    private static SignupActivity signUp(String name, String email, String password, String repeat) {
        SignupActivity form = Robolectric.buildActivity(SignupActivity.class).setup().get();
        text(form, R.id.signup_user_name).setText(name);
        text(form, R.id.signup_email_address).setText(email);
        text(form, R.id.signup_password).setText(password);
        text(form, R.id.signup_password_repeat).setText(repeat);
        form.findViewById(R.id.signup_button).performClick();
        // Runs posted main-looper work, so validation errors and any progress fragment are in
        // place before callers check them.
        shadowOf(Looper.getMainLooper()).idle();
        return form;
    }

    private static LoginActivity logIn(String password) {
        LoginActivity form = Robolectric.buildActivity(LoginActivity.class).setup().get();
        text(form, R.id.login_email_address).setText(EMAIL);
        text(form, R.id.login_password).setText(password);
        // No idling here: callers wait for the resulting dialog or activity themselves.
        form.findViewById(R.id.login_button).performClick();
        return form;
    }

    private static void createTeam(Intent intent, String name) {
        CreateTeamActivity form = Robolectric.buildActivity(CreateTeamActivity.class, intent).setup().get();
        text(form, R.id.team_name).setText(name);
        form.findViewById(R.id.cerate_team).performClick();
        // An empty name fails on the form, so idling the main looper is enough. A real name needs
        // the server, so this waits until the form finishes.
        if (name.isEmpty()) {
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(form.getString(R.string.no_team_name), text(form, R.id.team_name).getError());
            assertNull(form.getFragmentManager().findFragmentByTag("progress"));
        } else {
            until(form::isFinishing);
        }
    }

    private static TextView text(Activity a, int id) {
        return a.findViewById(id);
    }

    private static Intent assertStarted(Class<? extends Activity> expected, Activity from) {
        // The next activity starts only after the backend answers, hence the wait.
        // getNextStartedActivity then consumes it, so a later call sees the one after.
        until(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    private static String errorMessage() {
        // ProgressDialog is an AlertDialog subclass, so the latest dialog may be a request's
        // progress; waits for a message dialog instead.
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return shadowOf(dialog).getMessage().toString();
    }

    private static int freePort() {
        // Port 0 lets the OS choose a free loopback port. The socket is closed on return so the
        // service can bind that number.
        try (ServerSocket s = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static Main start(int http, Integer... ddp) throws Exception {
        Main main = new Main(http, Arrays.asList(ddp), new File("stubs/server/files"));
        main.start();
        // Waits until each DDP port accepts a connection, so the app does not try to connect
        // before the server listens.
        for (int port : ddp) {
            until(() -> {
                try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
                    return true;
                } catch (Exception e) {
                    return false;
                }
            });
        }
        return main;
    }
}
