/*
 * CONSOLE entry (stubs/console.sh): {@code Main [app|example]} runs the app, or the library's
 * embedding example, as a phone on Robolectric (see Console) until the input ends or "quit".
 */
package stubs.console;

import io.lookback.sdk.ui.recording.RecordingActivity;
import android.content.Intent;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.robolectric.annotation.Config;
import stubs.example.ExampleApp;

public class Main {
  /** The app: its manifest's application, then its launcher activity. */
  public static class App extends Console {}

  /** The library example: ExampleApp, then the library's RecordingActivity. */
  @Config(application = ExampleApp.class)
  public static class Example extends Console {
    @Override
    protected Intent launcher() {
      return new Intent(app, RecordingActivity.class);
    }
  }

  public static void main(String[] args) {
    Result result = new JUnitCore().run(args.length > 0 && args[0].equals("example") ? Example.class : App.class);
    for (Failure failure : result.getFailures()) System.out.println(failure.getTrace());
    // The app's own threads (handlers, workers) would keep the JVM alive.
    System.exit(result.wasSuccessful() ? 0 : 1);
  }
}
