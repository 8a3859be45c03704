/*
 * Holds the app-wide LocalData and Backend as a lazily created singleton. init must run before
 * globalAppState, which returns null until then; LookbackApp calls it from the Application's
 * onCreate. init sets up the SDK's GlobalState first. It then builds LocalData on that state's UI
 * bus and a Backend that is registered as the SDK's endpoint.
 */
package io.lookback.awesome.app;

import android.content.Context;
import android.content.SharedPreferences;

import io.lookback.awesome.data.CredentialStorage;
import io.lookback.awesome.data.LocalData;
import io.lookback.awesome.ui.InitialActivity;
import io.lookback.awesome.ui.PreviewActivity;
import io.lookback.awesome.util.AppLogger;
import io.lookback.awesome.util.SentryCrashReporter;
import io.lookback.sdk.app.GlobalState;
import io.lookback.sdk.ui.Activities;
import io.lookback.sdk.ui.bus.UiBus;

public class GlobalAppState {
    private final LocalData localData;
    private final Backend backend;

    private static GlobalAppState INSTANCE;

    public GlobalAppState(LocalData localData, Backend backend) {
        this.localData = localData;
        this.backend = backend;
    }

    public Backend backend() {
        return backend;
    }

    public LocalData localData() {
        return localData;
    }

    private static Activities awesomeModeActivities() {
        return new Activities(InitialActivity.class, PreviewActivity.class);
    }

    public static CredentialStorage createCredentialStorage(Context context) {
        return new CredentialStorage(context);
    }

    public static LocalData createLocalData(Context context, UiBus uiBus) {
        // LocalData is backed by a private SharedPreferences file named "local_data" and a new
        // CredentialStorage.
        SharedPreferences prefs = context.getSharedPreferences("local_data", Context.MODE_PRIVATE);
        return new LocalData(prefs, uiBus, createCredentialStorage(context));
    }

    public static synchronized GlobalAppState globalAppState() {
        return INSTANCE;
    }

    public static synchronized void init(Context applicationContext) {
        // Later calls are no-ops, so repeated init keeps the first instance.
        if (INSTANCE == null) {
            // Make sure GlobalState is initialised, with the Awesome mode activities
            GlobalState.init(applicationContext, SentryCrashReporter.createSentryCrashReporter(applicationContext), awesomeModeActivities(), null, null, new AppLogger(applicationContext));

            final GlobalState globalState = GlobalState.globalState();
            final LocalData localData = createLocalData(applicationContext, globalState.uiBus());
            // LocalData is initialised before it is handed to the Backend and its DataUpdater.
            localData.init();
            Backend backend = new Backend(localData, globalState.uiBus(), GlobalState.globalState().settings());
            // After registration the SDK reads the token, upload URL and email from this Backend.
            globalState.setEndpoint(backend);

            INSTANCE = new GlobalAppState(localData, backend);
        }
    }
}
