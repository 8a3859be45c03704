/*
 * Re-submits recordings with recoverable errors whenever a connectivity broadcast arrives or the
 * stored settings change, but only while uploading is allowed. start builds one receiver, then
 * hooks its update into the settings listener. It then registers the receiver for the connectivity
 * action on the given context.
 */
package io.lookback.sdk.upload.connectivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import io.lookback.sdk.ui.StoredSettings;
import io.lookback.sdk.upload.RecordingProcessor;

public class ConnectivityChangeReceiver extends BroadcastReceiver {
  private final UploadingPermission uploadingPermission;
  private final RecordingProcessor recordingProcessor;

  public ConnectivityChangeReceiver(UploadingPermission uploadingPermission,
      RecordingProcessor recordingProcessor) {
    this.uploadingPermission = uploadingPermission;
    this.recordingProcessor = recordingProcessor;
  }

  private static void register(Context context, ConnectivityChangeReceiver connectivityChangeReceiver) {
    IntentFilter filter = new IntentFilter();
    filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

    // Registered at run time on the given context, so it receives broadcasts only for as long as
    // this registration lasts.
    context.registerReceiver(connectivityChangeReceiver, filter);
  }

  public static void start(Context context,
      UploadingPermission uploadingPermission,
      RecordingProcessor recordingProcessor,
      StoredSettings storedSettings) {

    final ConnectivityChangeReceiver connectivityChangeReceiver =
        new ConnectivityChangeReceiver(uploadingPermission, recordingProcessor);

    // A settings change, such as turning off Wi-Fi-only, can allow uploads without any network
    // change, so it triggers the same check.
    storedSettings.registerListener(new Runnable() {
      @Override public void run(){
        connectivityChangeReceiver.update();
      }
    });

    register(context, connectivityChangeReceiver);
  }

  final void update() {
    // When uploading is not allowed, nothing is queued, and errored recordings wait for a later
    // event.
    if (uploadingPermission.uploadingAllowed()) {
      recordingProcessor.enqueueRecordingsWithRecoverableErrors();
    }
  }

  @Override public void onReceive(Context context, Intent intent) {
    update();
  }
}
