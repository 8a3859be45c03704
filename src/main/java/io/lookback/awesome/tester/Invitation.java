/*
 * Gson-mapped invitation made of an action and the auth token parsed from the link.
 */
package io.lookback.awesome.tester;

import com.google.gson.annotations.SerializedName;

public class Invitation {
    @SerializedName("action")
    public Action action;

    public enum Action {
        @SerializedName("ADD_CONFIGURATION")
        ADD_CONFIGURATION("add-configuration"),

        @SerializedName("SETUP_AND_OPEN")
        SETUP_AND_OPEN("setup-and-open");

        /**
         * The link host string that InvitationParser matches; it differs from the JSON names in
         * the annotations.
         */
        public final String name;

        Action(String name) {
            this.name = name;
        }
    }

    @SerializedName("authToken")
    public AuthToken authToken;
}
