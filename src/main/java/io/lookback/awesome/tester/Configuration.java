package io.lookback.awesome.tester;

import com.a.a.a.c;

public class Configuration {
    @c(a = "endpoint")
    public String endpoint;

    @c(a = "testId")
    public String testId;

    @c(a = "teamToken")
    public String teamToken;

    @c(a = "appName")
    public String appName;

    @c(a = "appIcon")
    public String appIcon;

    /**
     * When appIcon is set, InvitationHandler overwrites this with the bytes downloaded from that
     * URL.
     */
    @c(a = "appIconBitmap")
    public byte[] appIconBitmap;

    @c(a = "testName")
    public String testName;

    @c(a = "message")
    public String message;

    @c(a = "inviter")
    public Inviter inviter;

    @c(a = "testerEmail")
    public String testerEmail;

    @c(a = "packageName")
    public String packageName;

    public static class Inviter {
        @c(a = "name")
        public String name;

        @c(a = "email")
        public String email;

        @c(a = "avatar")
        public String avatar;

        @c(a = "avatarBitmap")
        public byte[] avatarBitmap;
    }

    /**
     * Only the team token and endpoint are required; every other field may stay null.
     */
    public boolean isValid() {
        return teamToken != null && endpoint != null;
    }
}
