package io.lookback.awesome.data;

import android.content.SharedPreferences;

import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.google.gson.Gson;

import io.lookback.awesome.ddp.event.TeamCollectionEvent;
import io.lookback.sdk.ui.bus.UiBus;
import io.lookback.sdk.ui.bus.UserDataEvent;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Manages persistent data.
 * This class is thread safe.
 */
public class LocalData {
    private static final String TEAMS_DATA = "teamsData";
    private static final String USER_DATA = "userData";

    private final UiBus uiBus;
    private final SharedPreferences storedData;

    /**
     * Both start empty and hold stored values only after init(). Every access to them goes through
     * a synchronized method.
     */
    private Map<String, Team> teams;
    private UserData userData;
    private final CredentialStorage credentialStorage;

    public LocalData(SharedPreferences storedData,
                     UiBus uiBus,
                     CredentialStorage credentialStorage) {
        this.storedData = storedData;
        this.uiBus = uiBus;
        this.credentialStorage = credentialStorage;
        userData = new UserData();
        teams = new HashMap<>();
    }

    /**
     * Falls back to an empty map when the read throws JsonSyntaxException. A missing key reads as "{}" (see
     * readString).
     */
    private Map<String, Team> readTeams() {
        String json = readString(TEAMS_DATA);
        try {
            Type type = new TypeToken<Map<String, Team>>() {
            }.getType();
            return new Gson().fromJson(json, type);
        } catch (JsonSyntaxException e) {
            return new HashMap<>();
        }
    }

    /**
     * Same fallback for user data: a fresh UserData with empty strings.
     */
    private UserData readUserData() {
        String json = readString(USER_DATA);
        try {
            return new Gson().fromJson(json, UserData.class);
        } catch (JsonSyntaxException e) {
            return new UserData();
        }
    }

    /**
     * Callers hold the lock, since this writes the shared userData before notifying.
     */
    private void saveUserDataAndNotify() {
        writeUserData(userData);
        uiBus.post(new UserDataEvent());
    }

    private void writeTeams(Map<String, Team> teams) {
        writeString(TEAMS_DATA, new Gson().toJson(teams));
    }

    private void writeUserData(UserData userData) {
        writeString(USER_DATA, new Gson().toJson(userData));
    }

    /**
     * Adds the team if it doesn't exist already. Overwrites existing team if id exists.
     */
    public synchronized void addTeam(String id, Team team) {
        // Same as updateTeam: put replaces any team with this id, the whole map is rewritten, then
        // listeners are told.
        teams.put(id, team);
        writeTeams(teams);
        uiBus.post(new TeamCollectionEvent());
    }

    /**
     * Removes the stored credentials, chosen team and user full name.
     */
    public synchronized void clearLoggedInUserData() {
        // Credentials live in their own preferences file. Teams are left untouched.
        credentialStorage.clearCredentials();
        userData.chosenTeamId = "";
        userData.userFullName = "";
        saveUserDataAndNotify();
    }

    /**
     * Removes all teams.
     */
    public synchronized void clearTeams() {
        teams.clear();
        writeTeams(teams);
        uiBus.post(new TeamCollectionEvent());
    }

    public synchronized void clearUserFullName() {
        userData.userFullName = "";
        saveUserDataAndNotify();
    }

    /**
     * Returns the currently selected team or null if not selected.
     */
    public synchronized Team getChosenTeam() {
        // Null when the chosen id is unset or the team is no longer stored, for example after
        // removeTeam.
        return teams.get(userData.chosenTeamId);
    }

    public synchronized UserCredentials getCredentials() {
        return credentialStorage.getCredentials();
    }

    public synchronized Team getTeam(String id) {
        return teams.get(id);
    }

    /**
     * Returns all teams.
     */
    public synchronized Collection<Team> getTeams() {
        // A copy, so callers can iterate without holding the lock while the map changes.
        return new ArrayList<>(teams.values());
    }

    /**
     * Returns empty string if no full name exists.
     */
    public synchronized String getUserFullName() {
        return userData.userFullName;
    }

    /**
     * Loads data from shared preferences.
     * This method must be called before any other method.
     */
    public synchronized void init() {
        userData = readUserData();
        teams = readTeams();
    }

    /**
     * Not synchronized. The "{}" default lets a first run read an empty object instead of null.
     */
    public String readString(String key) {
        return storedData.getString(key, "{}");
    }

    public synchronized void removeTeam(String teamId) {
        teams.remove(teamId);
        writeTeams(teams);
        uiBus.post(new TeamCollectionEvent());
    }

    public synchronized void setChosenTeam(String teamId) {
        userData.chosenTeamId = teamId;
        saveUserDataAndNotify();
    }

    public synchronized void setCredentials(UserCredentials credentials) {
        credentialStorage.setCredentials(credentials);
    }

    public synchronized void setUserFullName(String fullName) {
        userData.userFullName = fullName;
        saveUserDataAndNotify();
    }

    /**
     * Updates team, adding it if it doesn't exist.
     */
    public synchronized void updateTeam(String id, Team team) {
        teams.put(id, team);
        writeTeams(teams);
        uiBus.post(new TeamCollectionEvent());
    }

    /**
     * apply() updates memory at once and writes to disk asynchronously.
     */
    public void writeString(String key, String value) {
        storedData.edit().putString(key, value).apply();
    }
}
