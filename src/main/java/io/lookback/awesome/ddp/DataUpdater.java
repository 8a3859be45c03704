/*
 * Applies DDP collection messages to LocalData for the teams and users collections and ignores any
 * other collection name. Additions replace stored values, and removals drop a team or clear the
 * full name. Changes are merged by turning the current value back into a field map, applying the
 * cleared and changed fields, and rebuilding the value. For users, only the profile's full name is
 * kept.
 */
package io.lookback.awesome.ddp;

import io.lookback.awesome.data.LocalData;
import io.lookback.awesome.data.Team;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Parses Meteor messages and stores the data in local storage.
 */
public class DataUpdater {
    public static final String TEAMS_COLLECTION = "teams";
    public static final String USER_FULL_NAME = "fullname";
    public static final String USER_PROFILE = "profile";
    public static final String USERS_COLLECTION = "users";

    private final LocalData data;

    public DataUpdater(LocalData data) {
        this.data = data;
    }

    /**
     * Reads fields.profile.fullname. A missing profile or name yields an empty string; for
     * example, {profile: {fullname: "x"}} gives "x", and {} gives "".
     */
    public static String fromDdpJsonFields(Map<String, Object> fields) {
        Map<String, Object> profile = Util.getMapField(fields, USER_PROFILE);
        return Util.getStringField(profile, USER_FULL_NAME);
    }

    public static Map<String, Object> toDdpJsonFields(String fullname) {
        Map<String, Object> profile = new HashMap<>();
        profile.put(USER_FULL_NAME, fullname);
        Map<String, Object> result = new HashMap<>();
        result.put(USER_PROFILE, profile);
        return result;
    }

    /**
     * Cleared names are removed before changed fields are added, so a field that is both cleared
     * and changed ends with its new value.
     */
    private void updateFields(Map<String, Object> data, Map<String, Object> changedFields, List<String> clearedFields) {
        for (String name : clearedFields) {
            data.remove(name);
        }
        data.putAll(changedFields);
    }

    public void addToCollection(String collectionName, String id, Map<String, Object> fields) {
        if (TEAMS_COLLECTION.equals(collectionName)) {
            data.addTeam(id, Team.fromJsonFields(id, fields));
        } else if (USERS_COLLECTION.equals(collectionName)) {
            data.setUserFullName(DataUpdater.fromDdpJsonFields(fields));
        }
    }

    /**
     * The stored name is wrapped into the same nested shape the server sends. Because putAll
     * replaces the top-level profile entry wholesale, a changed profile without fullname, or a
     * cleared "profile", sets the name to empty. Example: stored "a" with changed {profile:
     * {fullname: "b"}} gives "b".
     */
    public void changeInCollection(String collectionName, String id, Map<String, Object> changedFields, List<String> clearedFields) {
        if (TEAMS_COLLECTION.equals(collectionName)) {
            Team team = data.getTeam(id);
            Map<String, Object> map = team.toFields();
            updateFields(map, changedFields, clearedFields);
            data.updateTeam(id, Team.fromJsonFields(id, map));
        } else if (USERS_COLLECTION.equals(collectionName)) {
            Map<String, Object> map = DataUpdater.toDdpJsonFields(data.getUserFullName());
            updateFields(map, changedFields, clearedFields);
            data.setUserFullName(DataUpdater.fromDdpJsonFields(map));
        }
    }

    public void removeFromCollection(String collectionName, String id) {
        if (TEAMS_COLLECTION.equals(collectionName)) {
            data.removeTeam(id);
        } else if (USERS_COLLECTION.equals(collectionName)) {
            data.clearUserFullName();
        }
    }
}
