/*
 * Decides whether uploads may run: always when the Wi-Fi-only setting is off, otherwise only while
 * the active network is Wi-Fi.
 */
package io.lookback.sdk.upload.connectivity;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import io.lookback.sdk.ui.StoredSettings;
import io.lookback.sdk.upload.task.exception.NoInternetException;

public class UploadingPermission {
  private final ConnectivityManager connectivityManager;
  private final StoredSettings storedSettings;

  public UploadingPermission(StoredSettings storedSettings, ConnectivityManager connectivityManager) {
    this.storedSettings = storedSettings;
    this.connectivityManager = connectivityManager;
  }

  private boolean isWifiConnected() {
    NetworkInfo activeInfo = connectivityManager.getActiveNetworkInfo();
    // No active network gives null and so false; a Wi-Fi network that is still connecting already
    // counts.
    return activeInfo != null
        && activeInfo.isConnectedOrConnecting()
        && activeInfo.getType() == ConnectivityManager.TYPE_WIFI;
  }

  /**
   * Throwing form of uploadingAllowed; the only refusal it reports is the Wi-Fi-only case.
   */
  public void assertUploadingAllowed() throws NoInternetException {
    if (!uploadingAllowed()) {
      throw new NoInternetException("No Wi-Fi.");
    }
  }

  public boolean uploadingAllowed() {
    return !storedSettings.isUseWifiOnly() || isWifiConnected();
  }
}
