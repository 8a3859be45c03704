/*
 * Reads the host app's label, package name and version name through the Context and its package
 * manager, for the session info record.
 */
package io.lookback.sdk.record.info;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class AppInfo {

  private final Context context;

  public AppInfo(final Context context) {
    this.context = context;
  }

  private ApplicationInfo applicationInfo() {
    return context.getApplicationInfo();
  }

  private PackageManager packageManager() {
    return context.getPackageManager();
  }

  public String displayName() {
    return packageManager().getApplicationLabel(applicationInfo()).toString();
  }

  public String packageName() {
    return context.getPackageName();
  }

  /**
   * Looks up the app's own package with no extra flags; returns "" instead of throwing when the
   * package cannot be found.
   */
  public String versionName() {
    try {
      PackageInfo pInfo = packageManager().getPackageInfo(packageName(), 0);
      return pInfo.versionName;
    } catch (PackageManager.NameNotFoundException e) {
      return "";
    }
  }

}
