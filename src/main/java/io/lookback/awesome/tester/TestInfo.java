/*
 * Pairs an invitation with its downloaded configuration; Gson turns both into the JSON that TestDb
 * stores per test.
 */
package io.lookback.awesome.tester;

import com.google.gson.annotations.SerializedName;

/**
 * Instances of this class are stored in local SQLite DB.
 */
public class TestInfo {
    @SerializedName("invitation")
    public Invitation invitation;

    @SerializedName("configuration")
    public Configuration configuration;

    /**
     * Keeps the given objects as they are, with no copying or validation.
     */
    public static TestInfo newTestInfo(Invitation invitation, Configuration configuration) {
        TestInfo testInfo = new TestInfo();
        testInfo.invitation = invitation;
        testInfo.configuration = configuration;
        return testInfo;
    }
}
