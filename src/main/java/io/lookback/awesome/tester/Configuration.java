/*
 * Gson-mapped configuration fetched for a test invitation; the two bitmap byte arrays are filled
 * by downloading the appIcon and avatar URLs, not by reading JSON.
 */
package io.lookback.awesome.tester;

import com.google.gson.annotations.SerializedName;

public class Configuration {
    @SerializedName("endpoint")
    public String endpoint;

    @SerializedName("testId")
    public String testId;

    @SerializedName("teamToken")
    public String teamToken;

    @SerializedName("appName")
    public String appName;

    @SerializedName("appIcon")
    public String appIcon;

    /**
     * Holds the downloaded bytes of the appIcon URL; it stays null when appIcon is null.
     */
    @SerializedName("appIconBitmap")
    public byte[] appIconBitmap;

    @SerializedName("testName")
    public String testName;

    @SerializedName("message")
    public String message;

    @SerializedName("inviter")
    public Inviter inviter;

    @SerializedName("testerEmail")
    public String testerEmail;

    @SerializedName("packageName")
    public String packageName;

    public static class Inviter {
        @SerializedName("name")
        public String name;

        @SerializedName("email")
        public String email;

        @SerializedName("avatar")
        public String avatar;

        @SerializedName("avatarBitmap")
        public byte[] avatarBitmap;
    }

    /**
     * Only teamToken and endpoint are required; any other field may be null.
     */
    public boolean isValid() {
        return teamToken != null && endpoint != null;
    }
}
