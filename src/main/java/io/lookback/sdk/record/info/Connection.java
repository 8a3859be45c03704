/*
 * Maps the active network to a short lowercase label for the session info. It returns "none" when
 * there is no active network, for the dummy type, and for any type not listed.
 */
package io.lookback.sdk.record.info;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Connection {

  private static final String NONE = "none";

  public static String getConnectionType(Context context) {
    NetworkInfo networkInfo = getNetworkInfo(context);

    if (networkInfo == null) {
      return NONE;
    }

    switch (networkInfo.getType()) {
      // All five mobile subtypes report as "cellular".
      case ConnectivityManager.TYPE_MOBILE: // fall through
      case ConnectivityManager.TYPE_MOBILE_MMS: // fall through
      case ConnectivityManager.TYPE_MOBILE_SUPL: // fall through
      case ConnectivityManager.TYPE_MOBILE_DUN: // fall through
      case ConnectivityManager.TYPE_MOBILE_HIPRI:
        return "cellular";
      case ConnectivityManager.TYPE_WIFI:
        return "wifi";
      case ConnectivityManager.TYPE_WIMAX:
        return "wimax";
      case ConnectivityManager.TYPE_BLUETOOTH:
        return "bluetooth";
      case ConnectivityManager.TYPE_DUMMY:
        return NONE; // skip dummy
      case ConnectivityManager.TYPE_ETHERNET:
        return "ethernet";
      case ConnectivityManager.TYPE_VPN:
        return "vpn";
      default:
        return NONE;
    }
  }

  private static NetworkInfo getNetworkInfo(Context context) {
    // getActiveNetworkInfo returns null when no network is active; getConnectionType checks for
    // that before switching on the type.
    return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
        .getActiveNetworkInfo();
  }
}
