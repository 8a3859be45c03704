/*
 * Bridges the recording SDK's Endpoint contract to the app's stored data and a DDP connection.
 * Token and email come from LocalData, URLs come from StoredSettings, and session actions are
 * forwarded to the current Ddp instance. reloadDdp and setDefaultDdp replace the connection: each
 * logs the old one out, then builds a new one from the server URL currently held in settings. The
 * field is volatile so unsynchronized callers see the latest instance.
 */
package io.lookback.awesome.app;

import io.lookback.awesome.data.LocalData;
import io.lookback.awesome.data.Team;
import io.lookback.awesome.data.UserCredentials;
import io.lookback.awesome.ddp.DataUpdater;
import io.lookback.awesome.ddp.Ddp;
import io.lookback.sdk.ui.StoredSettings;
import io.lookback.sdk.ui.bus.UiBus;
import io.lookback.sdk.ui.recording.Endpoint;
import io.lookback.sdk.util.Log;

public class Backend implements Endpoint {
    private UiBus uiBus;
    private final LocalData localData;
    private StoredSettings storedSettings;
    private volatile Ddp ddp;

    public Backend(LocalData localData, UiBus uiBus, StoredSettings storedSettings) {
        this.localData = localData;
        this.uiBus = uiBus;
        this.storedSettings = storedSettings;
        ddp = new Ddp(new DataUpdater(localData), uiBus, storedSettings.getDdpServerUrl());
    }

    @Override
    public String getToken() {
        final Team team = localData.getChosenTeam();
        // With no chosen team the token is null, not an empty string.
        return team == null ? null : team.token;
    }

    @Override
    public synchronized String getUploadApiUrl() {
        return storedSettings.getEndpointUrl();
    }

    @Override
    public String getUserEmail() {
        final UserCredentials credentials = localData.getCredentials();
        // Unlike getToken, missing credentials give an empty string.
        return credentials == null ? "" : credentials.email();
    }

    /**
     * Returns the same settings value as getUploadApiUrl.
     */
    public synchronized String getWebsiteUrl() {
        return storedSettings.getEndpointUrl();
    }

    public boolean isLoggedIn() {
        return ddp.isLoggedIn();
    }

    public void login(UserCredentials credentials) {
        ddp.login(credentials);
    }

    /**
     * Does nothing when no credentials are stored.
     */
    public synchronized void loginIfPossible() {
        final UserCredentials credentials = localData.getCredentials();
        if (credentials != null) {
            ddp.login(credentials);
        }
    }

    public void logout() {
        // Stored user and team data are cleared before the connection is logged out.
        localData.clearLoggedInUserData();
        localData.clearTeams();
        ddp.logout();
        Log.getLogger().enable();
    }

    public void newTeam(String teamName) {
        ddp.newTeam(teamName);
    }

    public synchronized void reloadDdp() {
        ddp.logout();
        ddp = new Ddp(new DataUpdater(localData), uiBus, storedSettings.getDdpServerUrl());
    }

    public synchronized void setDefaultDdp() {
        ddp.logout();
        // Both URLs are reset to their defaults only when endpoint overriding is off; otherwise
        // the new connection reuses the overridden server URL.
        if(!storedSettings.getOverrideEndpoints()) {
            storedSettings.setDdpServerUrl(storedSettings.getDefaultDdpServerUrl());
            storedSettings.setEndpointUrl(storedSettings.getDefaultEndpointUrl());
        }
        ddp = new Ddp(new DataUpdater(localData), uiBus, storedSettings.getDdpServerUrl());
    }

    public void signup(UserCredentials credentials, String name) {
        ddp.signup(credentials, name);
    }
}
