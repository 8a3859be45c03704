package io.lookback.awesome.tester;

import com.a.a.a.c;

public class Invitation {
    @c(a = "action")
    public Action action;

    /**
     * The name holds the URI host value that parseAction matches, for example "setup-and-open".
     */
    public enum Action {
        @c(a = "ADD_CONFIGURATION")
        ADD_CONFIGURATION("add-configuration"),

        @c(a = "SETUP_AND_OPEN")
        SETUP_AND_OPEN("setup-and-open");

        public final String name;

        Action(String name) {
            this.name = name;
        }
    }

    @c(a = "authToken")
    public AuthToken authToken;
}
