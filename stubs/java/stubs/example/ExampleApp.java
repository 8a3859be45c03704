/*
 * EXAMPLE of an app that embeds the recording library: it starts the library and hands it the
 * embedding app's Endpoint (its team token, user and upload API). Then the library's own screens
 * are used, starting with io.lookback.sdk.ui.recording.RecordingActivity.
 */
package stubs.example;

import android.app.Application;

import io.lookback.sdk.app.GlobalState;
import io.lookback.sdk.ui.recording.Endpoint;

public class ExampleApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        GlobalState.initSdk(this);
        GlobalState.globalState().setEndpoint(new Endpoint() {
            @Override public String getToken() { return "example-team-token"; }
            @Override public String getUserEmail() { return "tester@example.com"; }
            @Override public String getUploadApiUrl() { return "http://127.0.0.1:8080"; }
        });
    }
}
