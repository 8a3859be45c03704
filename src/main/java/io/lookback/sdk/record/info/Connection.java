package io.lookback.sdk.record.info;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Connection {

  private static final String NONE = "none";

  /**
   * No active network, type 8 and any unlisted type all give "none"; several type codes share
   * "cellular".
   */
  public static String getConnectionType(Context context) {
    NetworkInfo networkInfo = getNetworkInfo(context);

    if (networkInfo == null) {
      return NONE;
    }

    switch (networkInfo.getType()) {
      case 0: // fall through
      case 2: // fall through
      case 3: // fall through
      case 4: // fall through
      case 5:
        return "cellular";
      case 1:
        return "wifi";
      case 6:
        return "wimax";
      case 7:
        return "bluetooth";
      case 8:
        return NONE; // skip dummy
      case 9:
        return "ethernet";
      case 17:
        return "vpn";
      default:
        return NONE;
    }
  }

  private static NetworkInfo getNetworkInfo(Context context) {
    // getActiveNetworkInfo needs the ACCESS_NETWORK_STATE permission.
    return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
        .getActiveNetworkInfo();
  }
}
