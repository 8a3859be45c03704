package io.lookback.awesome.data;

import com.a.a.a.c;

/**
 * Stores local user profile data.
 */
public class UserData {
    /**
     * Defaults are "" rather than null, so a fresh or cleared profile reads as empty strings.
     */
    @c(a = "userFullName") public String userFullName = "";
    @c(a = "chosenTeamId") public String chosenTeamId = "";
}
