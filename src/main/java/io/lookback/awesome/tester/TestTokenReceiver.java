package io.lookback.awesome.tester;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import io.lookback.sdk.app.GlobalState;

/***
 * Receives the referrer token, stores it to preferences and emits
 * an event so that visible activities can pick it up.
 */
public class TestTokenReceiver extends BroadcastReceiver {

    private static final String PREFERENCES = "invitation_token_from_playstore";
    private static final String TOKEN_PREFERENCE = "TOKEN";

    public static void clearToken(Context context) {
        // Writing null removes the key, so getToken then returns its null default.
        setToken(context, null);
    }

    public static String getToken(Context context) {
        return preferences(context).getString(TOKEN_PREFERENCE, null);
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static void setToken(Context context, String referrer) {
        // apply() writes to disk asynchronously, but getToken in the same process sees the new
        // value at once.
        preferences(context).edit().putString(TOKEN_PREFERENCE, referrer).apply();
    }

    /**
     * Stores the received referrer to app preferences, overriding any earlier one,
     * and posts NewTestTokenReceived on the UI bus.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        String referrer = bundle.getString("referrer");

        System.out.println("received referrer");

        // The token is saved before the event is posted, so listeners calling getToken see the new
        // value.
        setToken(context, referrer);

        GlobalState.globalState().uiBus().post(new NewTestTokenReceived());
    }

}
