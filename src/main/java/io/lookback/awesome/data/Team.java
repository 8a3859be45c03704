/*
 * Immutable team record holding id, name and token, built from DDP field maps and turned back into
 * them so DataUpdater can apply partial changes. fromJsonFields and toFields round-trip the name
 * and token keys, with the id passed beside the map. Equality and hashing cover all three fields.
 */
package io.lookback.awesome.data;

import com.google.gson.annotations.SerializedName;

import io.lookback.awesome.ddp.Util;
import io.lookback.sdk.util.Printable;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Represents a Lookback Team
 */
public class Team extends Printable {
    public static final String TEAM_NAME = "name";
    public static final String TEAM_TOKEN = "token";

    @SerializedName("id")
    public final String id;
    @SerializedName("name")
    public final String name;
    @SerializedName("token")
    public final String token;

    public Team(String id, String name, String token) {
        this.id = id;
        this.name = name;
        this.token = token;
    }

    /**
     * A missing or non-string name or token becomes an empty string through Util.getStringField,
     * so a team built here never holds null in those two fields.
     */
    public static Team fromJsonFields(String id,
                                      Map<String, Object> fields) {
        String name = Util.getStringField(fields, TEAM_NAME);
        String token = Util.getStringField(fields, TEAM_TOKEN);
        return new Team(id, name, token);
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Team) {
            Team other = (Team) o;
            return Objects.equals(id, other.id)
                && Objects.equals(name, other.name)
                && Objects.equals(token, other.token);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name, token);
    }

    /**
     * The id is left out because fromJsonFields takes it as its own argument. A null name or token
     * is put into the map as null.
     */
    public Map<String, Object> toFields() {
        Map<String, Object> result = new HashMap<>();
        result.put(TEAM_NAME, name);
        result.put(TEAM_TOKEN, token);
        return result;
    }
}
