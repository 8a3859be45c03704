/*
 * Signs the user in from a deep link whose "token=" query value carries a JWT. onCreate pulls the
 * token out of the link. Tapping the register button decodes the token's middle segment as
 * base64url JSON, stores the DDP and upload endpoints it names, reloads the backend's DDP
 * connection and starts a login with credentials built from the payload. Login results arrive as
 * UI bus events, which this activity receives only between onResume and onPause. Success stores
 * the credentials and clears the back stack into the team chooser, failure shows the reason, and a
 * parse or decode error logs the backend out and shows the invalid-link message.
 */
package io.lookback.awesome.ui;

import android.app.Activity;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.Button;

import com.squareup.otto.Subscribe;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.jsonwebtoken.JwtException;
import io.lookback.awesome.R;
import io.lookback.awesome.app.Backend;
import io.lookback.awesome.app.GlobalAppState;
import io.lookback.awesome.data.LocalData;
import io.lookback.awesome.data.UserCredentials;
import io.lookback.awesome.ddp.event.LoginFailedEvent;
import io.lookback.awesome.ddp.event.LoginSucceededEvent;
import io.lookback.sdk.app.GlobalState;
import io.lookback.sdk.ui.MessageDialog;
import io.lookback.sdk.ui.StoredSettings;
import io.lookback.sdk.ui.bus.UiBus;
import io.lookback.sdk.util.Android;
import io.lookback.sdk.util.Log;

import java.io.IOException;
import java.util.HashMap;

public class ParseAuthActivity extends Activity{

    /**
     * Shown by each of the five catch blocks in the click handler.
     */
    private static final String INVALID_LINK = "This login link is not valid.";

    Backend backend;
    /** The link's token; a link without one leaves it empty, which fails like a malformed token. */
    String jwt = "";
    private UiBus uiBus;

    private LocalData localData;
    /**
     * Null when no dialog is showing; showProgressDialog also returns null if the activity is
     * finishing, so it can stay null after showProgress.
     */
    private ProgressDialogFragment progressDialog;

    /**
     * Read once when the activity object is constructed; the click handler writes the endpoint
     * URLs taken from the token into it.
     */
    final StoredSettings settings = GlobalState.globalState().settings();

    /**
     * The field is cleared after dismissal, so a second call does nothing.
     */
    private void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    final void showProgress() {
        progressDialog = ProgressDialogFragment.showProgressDialog(this, getString(R.string.progress_register));
    }

    /**
     * Drops the first character whatever it is, so "/ddp" gives "ddp"; an empty string is returned
     * unchanged rather than making substring throw.
     */
    private static String trimLeadingSlash(String ddpEndpoint) {
        return ddpEndpoint.length() != 0 ? ddpEndpoint.substring(1) : ddpEndpoint;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parse_auth);
        backend = GlobalAppState.globalAppState().backend();
        uiBus = GlobalState.globalState().uiBus();
        localData = GlobalAppState.globalAppState().localData();

        final Button mRegisterButton = (Button) findViewById(R.id.registerButton);

        Log.getLogger().disable();
        String intentUrl = getIntent().getData().toString();
        // Keeps the text after the last "token=" (6 characters, hence the +6) up to the next '&'.
        // For "...?a=1&token=x.y.z&b=2" the token is "x.y.z"; a link without "token=" leaves jwt
        // empty.
        if(intentUrl.lastIndexOf("token=") != -1){
            jwt = intentUrl.substring(intentUrl.lastIndexOf("token=")+6);
            if(jwt.indexOf('&') != -1){
                jwt = jwt.substring(0, jwt.indexOf('&'));
            }
        }

        mRegisterButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                HashMap<String, Object> jwtObject;
                String jwtPayload;
                String stampedAuthToken;
                String userEmail;
                String userId;
                UserCredentials userCredentials;
                try {
                    // Parse out the JWT Payload;
                    if(jwt.indexOf('.') != -1){
                        // Takes the text between the first and the last dot, the payload of
                        // header.payload.signature, so "h.p.s" gives "p". A token without dots is
                        // decoded whole.
                        jwtPayload = jwt.substring(jwt.indexOf('.')+1, jwt.lastIndexOf('.'));
                    } else{
                        jwtPayload = jwt;
                    }
                    // Decode the base64url encoded payload;
                    byte[] jwtByte = Base64.decode(jwtPayload, Base64.URL_SAFE);
                    jwtPayload = new String(jwtByte);

                    //Parse it into a HashMap and set the values;
                    ObjectMapper mapper = new ObjectMapper();
                    // Jackson maps JSON objects to nested maps, which is why stampedAuthToken and
                    // user are cast to HashMap below; malformed JSON raises JsonParseException.
                    jwtObject = mapper.readValue(jwtPayload, HashMap.class);

                    if(jwtObject != null){

                        if(jwtObject.get("ddpEndpoint").toString().indexOf("wss:") != -1){
                            settings.setDdpServerUrl((String) jwtObject.get("ddpEndpoint") + ":443");
                        } else{
                            settings.setDdpServerUrl((String) jwtObject.get("ddpEndpoint") + ":80");
                        }
                        settings.setEndpointUrl((String)jwtObject.get("uploadApiEndpoint"));

                        // Both endpoint settings are written before this reload, and the login
                        // follows it.
                        backend.reloadDdp();

                        stampedAuthToken = (String) ((HashMap) jwtObject.get("stampedAuthToken")).get("token");
                        userEmail = (String) ((HashMap) jwtObject.get("user")).get("email");
                        userId = (String) ((HashMap) jwtObject.get("user")).get("id");

                        // The raw token string is passed along with the fields decoded from it;
                        // the second argument is null.
                        userCredentials = new UserCredentials(userEmail, null, jwt, userId, stampedAuthToken);
                        backend.login(userCredentials);
                    }

                } catch (JsonParseException e) {
                    e.printStackTrace();
                    backend.logout();
                    MessageDialog.showErrorDialog(ParseAuthActivity.this, INVALID_LINK);
                    return;
                } catch (JsonMappingException e) {
                    e.printStackTrace();
                    backend.logout();
                    MessageDialog.showErrorDialog(ParseAuthActivity.this, INVALID_LINK);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    backend.logout();
                    MessageDialog.showErrorDialog(ParseAuthActivity.this, INVALID_LINK);
                    return;
                } catch (IllegalArgumentException e){
                    // Android's Base64.decode throws IllegalArgumentException on input that is not
                    // valid base64.
                    backend.logout();
                    MessageDialog.showErrorDialog(ParseAuthActivity.this, INVALID_LINK);
                    return;
                } catch (JwtException e){
                    backend.logout();
                    MessageDialog.showErrorDialog(ParseAuthActivity.this, INVALID_LINK);
                    return;
                }
                // Reached only when no exception was caught, since every catch returns, so the
                // spinner appears just after the login has been started.
                showProgress();
            }
        });
    }


    /**
     * Delivered only while this activity is registered on the bus, between onResume and onPause.
     */
    @Subscribe
    public void onLoginFailed(LoginFailedEvent event) {
        hideProgress();
        MessageDialog.showErrorDialog(this, event.reason);
    }

    @Subscribe
    public void onLoginSucceeded(LoginSucceededEvent event) {
        hideProgress();
        // Stores the credentials carried by the event, not the ones built in the click handler.
        localData.setCredentials(event.userCredentials);

        // Send user to the choose-team screen.
        Android.startActivityAndClearBackStack(this, ChooseTeamActivity.class);
    }

    @Override
    public void onPause() {
        super.onPause();
        // After this, login events are no longer delivered to this activity until onResume
        // registers it again.
        uiBus.unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        uiBus.register(this);
        // A login that finished while paused produced no event here, so the spinner left from
        // before the pause is dismissed by checking the backend state instead.
        if (backend.isLoggedIn()) {
            hideProgress();
        }
    }
}
