/*
 * Mutable profile data serialized with Gson. Both fields default to empty strings, which LocalData
 * treats as "no name" and "no chosen team".
 */
package io.lookback.awesome.data;

import com.google.gson.annotations.SerializedName;

/**
 * Stores local user profile data.
 */
public class UserData {
    @SerializedName("userFullName") public String userFullName = "";
    @SerializedName("chosenTeamId") public String chosenTeamId = "";
}
