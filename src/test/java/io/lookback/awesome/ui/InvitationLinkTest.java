/*
 * Exercises invitation handling against the rule's service. A setup-and-open link is parsed, its
 * configuration fetched and stored in TestDb, and the invitation shown. Malformed links each
 * produce their own error dialog. Stored tests appear in the invitations list. An install-referrer
 * broadcast routes to the invitation exactly once, and a link with only a tracking query goes to
 * recording.
 */
package io.lookback.awesome.ui;

import static io.lookback.Wait.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;
import io.lookback.AppTestRunner;
import io.lookback.awesome.R;
import io.lookback.awesome.tester.InvitationHandler;
import io.lookback.awesome.tester.InvitationParser;
import io.lookback.awesome.tester.TestDb;
import io.lookback.awesome.tester.TestInfo;
import io.lookback.awesome.tester.TestTokenReceiver;
import java.util.LinkedHashMap;
import java.util.Map;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Invitation links, the invitations list and the install referrer, against the stand-in service. */
@RunWith(AppTestRunner.class)
public class InvitationLinkTest {
    /**
     * Scheme and action of invitation links; the JWT follows this prefix.
     */
    private static final String PREFIX = "lookback-am://setup-and-open/";

    /**
     * A JUnit rule, so the service is set up and torn down around each test.
     */
    @Rule public final StandInService service = new StandInService();
    private final Application app = RuntimeEnvironment.getApplication();

    private static ParseInvitationActivity open(String link) {
        return Robolectric.buildActivity(ParseInvitationActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Builds an HS256 JWT holding only the configuration-URL claim, signed with key's bytes in the
     * platform's default charset.
     */
    private static String jwt(String configurationUrl, String key) {
        return Jwts.builder().claim(InvitationParser.CONFIGURATION_URL, configurationUrl)
                .signWith(SignatureAlgorithm.HS256, key.getBytes()).compact();
    }

    @Test
    public void linkStoresTheTestAndOpensItsInvitation() throws Throwable {
        ParseInvitationActivity parse = open(service.link());
        // Parsing fetches the configuration over the network, so this waits for the activity to
        // finish.
        until(parse::isFinishing);

        TestInfo stored = TestDb.getTest(app, StandInService.TEST_ID);
        // The inviter avatar and the app icon are downloaded and stored as the service's image
        // bytes.
        assertArrayEquals(service.image, stored.configuration.inviter.avatarBitmap);
        assertArrayEquals(service.image, stored.configuration.appIconBitmap);
        Intent next = shadowOf(parse).getNextStartedActivity();
        assertEquals(InvitationActivity.class.getName(), next.getComponent().getClassName());
        InvitationActivity invitation = Robolectric.buildActivity(InvitationActivity.class, next).setup().get();
        assertEquals("Ann says:", text(invitation.getWindow().getDecorView(), R.id.inviter));
        assertEquals(StandInService.MESSAGE, text(invitation.getWindow().getDecorView(), R.id.message));
        assertEquals(View.VISIBLE, invitation.findViewById(R.id.image_inviter).getVisibility());
    }

    @Test
    public void badLinksShowTheirErrorAndCloseOnOk() throws Throwable {
        String config = service.base + "/files/test.json", key = InvitationParser.JWT_SECRET;
        Map<String, String> errors = new LinkedHashMap<>();
        // Each link breaks one step: not a JWT, unknown action, wrong signing key, relative
        // configuration URL, and a missing file that gives HTTP 404.
        errors.put(PREFIX + "not-a-token", "AuthToken is not legal JWT.");
        errors.put("lookback-am://open-sesame/" + jwt(config, key), "Unknown action [open-sesame]");
        errors.put(PREFIX + jwt(config, "another key"), "JWT token is not signed with correct key.");
        errors.put(PREFIX + jwt("test.json", key), "Invitation has illegal configuration URL.");
        errors.put(PREFIX + jwt(service.base + "/files/gone.json", key), "Server returned error, code=404");
        for (Map.Entry<String, String> e : errors.entrySet()) {
            // The previous dialog is kept, so the wait sees a new one rather than the one from the
            // last link.
            AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
            ParseInvitationActivity parse = open(e.getKey());
            until(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
            AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(e.getKey(), e.getValue(), shadowOf(error).getMessage());
            // OK should finish the activity; idling delivers the click's effects before the check.
            error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(parse.isFinishing());
        }
        // None of the bad links stored a test.
        assertFalse(TestDb.hasTests(app));
    }

    @Test
    public void listShowsStoredTestsAndStartsOne() throws Throwable {
        // InvitationHandler.handle builds the TestInfo straight from the link, without going
        // through the parse screen.
        TestDb.addTest(app, InvitationHandler.handle(service.link()));
        InvitationsActivity list = Robolectric.buildActivity(InvitationsActivity.class).setup().get();

        ListView rows = list.findViewById(R.id.invitations_list);
        assertEquals(1, rows.getAdapter().getCount());
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("Shop", text(row, R.id.app_name));
        assertEquals("Ann", text(row, R.id.inviter_name));
        row.findViewById(R.id.app_start).performClick();
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(InvitationActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(StandInService.TEST_ID, next.getStringExtra(InvitationActivity.TEST_ID_PARAM));
    }

    @Test
    public void installReferrerOpensItsInvitationOnce() throws Exception {
        ActivityController<InvitationsActivity> list = Robolectric.buildActivity(InvitationsActivity.class).setup();
        String link = service.link();
        // The Play Store's broadcast, delivered as the system does to the receiver the manifest declares.
        Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("referrer", link.substring(PREFIX.length()));
        // The referrer extra is the link with PREFIX removed. Each receiver in this package
        // matching the action is constructed by reflection and called directly.
        for (ResolveInfo r : app.getPackageManager().queryBroadcastReceivers(referrer, 0)) {
            ((BroadcastReceiver) Class.forName(r.activityInfo.name).getDeclaredConstructor().newInstance()).onReceive(app, referrer);
        }
        shadowOf(Looper.getMainLooper()).idle();

        // The receiver rebuilds the full link, and the list screen opens it.
        Intent next = shadowOf(list.get()).getNextStartedActivity();
        assertEquals(ParseInvitationActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(link, next.getDataString());
        // After another resume nothing further starts, so the referrer is used once.
        list.pause().resume();
        assertNull(shadowOf(list.get()).getNextStartedActivity());
        assertNull(TestTokenReceiver.getToken(app));
    }

    @Test
    public void trackingLinkOpensRecording() {
        // A link with a utm query and no token.
        ParseInvitationActivity parse = open(PREFIX + "?utm_source=google-play");
        Intent next = shadowOf(parse).getNextStartedActivity();
        assertEquals(RecordingActivity.class.getName(), next.getComponent().getClassName());
        // Masking ignores any other flags; both of these must be set.
        int newTask = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertEquals(newTask, next.getFlags() & newTask);
    }
}
