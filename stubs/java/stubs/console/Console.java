/*
 * CONSOLE: runs the app as a phone on Robolectric and takes typed commands (see HELP); Main starts
 * it. It plays the system's part: starts the activities and services the app asks for, keeps the
 * back stack, hands results back, honours finish() and the clear-task/clear-top flags, and delivers
 * broadcasts. The device parts Robolectric lacks are stand-ins from stubs.device (see BANNER).
 */
package stubs.console;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import stubs.device.Device;
import stubs.device.DeviceShadows;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = {DeviceShadows.SurfaceEncoder.class, DeviceShadows.Camera.class, DeviceShadows.Recorder.class})
public abstract class Console {
  static final String BANNER = "Robolectric phone console. Played by the console, not by Robolectric (stubs.device):\n"
      + "  the screen-capture prompt (capture allow hands back a stand-in MediaProjection grant),\n"
      + "  the video/avc and audio/mp4a-latm encoders (bytes pass through), a front camera (1280x720)\n"
      + "  whose recorder writes an empty camera file,\n"
      + "  a media player that plays any file as a " + Device.PLAYBACK_MS / 1000 + " s clip, 8 GB of free storage, Wi-Fi,\n"
      + "  and com.example.shop, the app that stubs/server/files/example.json invites to test (installed, no screens).";
  static final String HELP = "commands: tap <id|text> | type <id> <text> | row <n> | longrow <n> | back | up\n"
      + "  | menu <title|id> | dialog <button text|positive|negative|neutral> | open <uri>\n"
      + "  | broadcast boot|referrer <value>|screen-off|connectivity | capture allow|deny | notification\n"
      + "  | wait <seconds> | quit";

  /** An activity on the back stack. */
  static final class Screen {
    ActivityController<? extends Activity> controller;
    Activity activity;
    Intent intent;
    int requestCode;
    Activity requester;
    boolean resumed = true;
    boolean stopped;
  }

  final PrintStream out = System.out;
  final List<Screen> stack = new ArrayList<>();
  final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
  final List<String> left = new ArrayList<>();
  Application app;
  Intent captureRequest;
  Activity captureRequester;
  int toasts;
  int startId;

  /** The app that stubs/server/files/example.json invites to test, as if installed from the store. */
  void installAppUnderTest(String pkg) {
    ResolveInfo main = new ResolveInfo();
    main.activityInfo = new android.content.pm.ActivityInfo();
    main.activityInfo.packageName = pkg;
    main.activityInfo.name = pkg + ".Main";
    shadowOf(app.getPackageManager()).addResolveInfoForIntent(
        new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg), main);
  }

  /** The intent the phone's launcher would send. */
  protected Intent launcher() {
    return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
  }

  @Test
  public void run() throws Exception {
    app = RuntimeEnvironment.getApplication();
    Device.install(app);
    installAppUnderTest("com.example.shop");
    out.println(BANNER + "\n" + HELP);
    boolean echo = System.console() == null;
    try {
      settle();
      launch(launcher(), -1);
      settle();
    } catch (Throwable e) {
      crash(e);
    }
    print();
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    for (String line; prompt(echo) && (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
      if (line.trim().isEmpty()) continue;
      if (echo) out.println("> " + line.trim());
      try {
        command(line.trim().split("\\s+", 2));
        settle();
      } catch (Throwable e) {
        crash(e);
      }
      print();
    }
  }

  boolean prompt(boolean echo) {
    if (!echo) out.print("> ");
    return true;
  }

  void command(String[] cmd) throws Exception {
    String arg = cmd.length > 1 ? cmd[1] : "";
    switch (cmd[0]) {
      case "tap": {
        View v = find(arg);
        if (links(v).containsKey(arg)) links(v).get(arg).onClick(v); else click(v);
        break;
      }
      case "type": {
        String[] a = arg.split("\\s+", 2);
        ((EditText) find(a[0])).setText(a.length > 1 ? a[1] : "");
        break;
      }
      case "row": case "longrow": {
        AdapterView<?> list = (AdapterView<?>) first("no list on screen", v -> v instanceof AdapterView);
        int i = Integer.parseInt(arg);
        View row = row(list, i);
        // A row view with its own listener takes the tap itself, as on a phone.
        if (cmd[0].equals("row")) {
          if (row.hasOnClickListeners()) row.performClick(); else list.performItemClick(row, i, list.getAdapter().getItemId(i));
        } else if (list.getOnItemLongClickListener() != null) {
          list.getOnItemLongClickListener().onItemLongClick(list, row, i, list.getAdapter().getItemId(i));
        } else {
          row.performLongClick();
        }
        break;
      }
      case "back": {
        Dialog d = dialog();
        if (d != null) d.onBackPressed(); else top().activity.onBackPressed();
        break;
      }
      case "up": top().activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(android.R.id.home)); break;
      case "menu": {
        for (MenuItem item : menu())
          if (item.getTitle() != null && item.getTitle().toString().equalsIgnoreCase(arg) || arg.equals(name(item.getItemId()))) {
            top().activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
            return;
          }
        throw new Refused("no menu item " + arg);
      }
      case "dialog": {
        Dialog d = dialog();
        if (d == null) throw new Refused("no dialog open");
        String[] kinds = {"positive", "negative", "neutral"};
        for (int k = 0; k < 3 && d instanceof AlertDialog; k++) {
          View b = ((AlertDialog) d).getButton(-1 - k);
          if (b != null && b.getVisibility() == View.VISIBLE && (arg.equalsIgnoreCase(kinds[k]) || arg.equalsIgnoreCase(String.valueOf(((TextView) b).getText())))) {
            b.performClick();
            return;
          }
        }
        click(find(arg));
        break;
      }
      case "open": {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(arg)).addCategory(Intent.CATEGORY_BROWSABLE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (app.getPackageManager().resolveActivity(view, 0) == null) throw new Refused("nothing in the app opens " + arg);
        launch(view, -1);
        break;
      }
      case "broadcast": broadcast(arg); break;
      case "capture": {
        if (captureRequest == null) throw new Refused("no screen-capture prompt is open");
        boolean allow = arg.equals("allow");
        shadowOf(captureRequester).receiveResult(captureRequest, allow ? Activity.RESULT_OK : Activity.RESULT_CANCELED, allow ? Device.screenCaptureData() : null);
        captureRequest = null;
        break;
      }
      case "notification": {
        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        if (shown.isEmpty() || shown.get(shown.size() - 1).contentIntent == null) throw new Refused("no notification to tap");
        shown.get(shown.size() - 1).contentIntent.send();
        break;
      }
      case "wait":
        for (long ms = (long) (Double.parseDouble(arg) * 1000); ms > 0; ms -= 100) {
          Thread.sleep(100);
          ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
          settle();
        }
        break;
      default: out.println(HELP);
    }
  }

  void broadcast(String arg) {
    String[] a = arg.split("\\s+", 2);
    Intent intent;
    switch (a[0]) {
      case "boot": intent = new Intent(Intent.ACTION_BOOT_COMPLETED); break;
      case "referrer": intent = new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", a.length > 1 ? a[1] : ""); break;
      case "screen-off": intent = new Intent(Intent.ACTION_SCREEN_OFF); break;
      case "connectivity": intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION); break;
      default: throw new Refused("broadcast boot|referrer <value>|screen-off|connectivity");
    }
    app.sendBroadcast(intent); // Robolectric registered the manifest's receivers at start
  }

  // ---- the system's part: activities, results, services

  /** Runs the main looper and answers what the app asked for, until nothing changes. */
  void settle() throws Exception {
    Object instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
    Method next = ShadowInstrumentation.class.getDeclaredMethod("getNextStartedActivityForResult");
    next.setAccessible(true);
    // After 100 rounds the loop stops even if the app keeps asking for more; what is still pending
    // waits for the next command's settle, whereas Android has no such limit.
    for (int round = 0; round < 100 && changed(instrumentation, next); round++) continue;
  }

  /** One round: the looper, then what the app asked for; true when anything changed. */
  boolean changed(Object instrumentation, Method next) throws Exception {
    shadowOf(Looper.getMainLooper()).idle();
    // Robolectric lays windows out but never draws them; drawing runs scroll animations (drawers).
    for (View root : roots())
      if (root.getWidth() > 0 && root.getHeight() > 0 && root.getHandler().getLooper() == Looper.myLooper())
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
    boolean changed = false;
    for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; changed = true) startService(i);
    for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; changed = true) stopService(i.getComponent().getClassName());
    for (String name : new ArrayList<>(services.keySet()))
      if (shadowOf(services.get(name).get()).isStoppedBySelf()) { stopService(name); changed = true; }
    for (ShadowActivity.IntentForResult f; (f = (ShadowActivity.IntentForResult) next.invoke(instrumentation)) != null; changed = true)
      launch(f.intent, f.requestCode);
    for (Screen s : new ArrayList<>(stack))
      if (s.activity.isFinishing()) { finish(s); changed = true; }
    if (!stack.isEmpty() && !top().resumed) bringBack(null);
    return changed;
  }

  void launch(Intent intent, int requestCode) throws Exception {
    Activity requester = stack.isEmpty() ? null : top().activity;
    ComponentName component = intent.getComponent();
    if (component == null) {
      ResolveInfo r = app.getPackageManager().resolveActivity(intent, 0);
      if (r != null) component = new ComponentName(r.activityInfo.packageName, r.activityInfo.name);
    }
    // Only activities of the app's own package are started. An intent for another app, or one that
    // resolves to nothing, is only listed as leaving the app, where Android would open the other
    // app or throw ActivityNotFoundException.
    if (component == null || !component.getPackageName().equals(app.getPackageName())) {
      left.add(describe(intent));
      // No prompt is shown; the intent is held until the capture command answers it. The requester
      // stays resumed meanwhile, while on Android the prompt would pause it.
      if (component != null && component.getClassName().contains("MediaProjectionPermissionActivity")) {
        captureRequest = intent;
        captureRequester = requester;
      }
      return;
    }
    Class<? extends Activity> type = Class.forName(component.getClassName()).asSubclass(Activity.class);
    int flags = intent.getFlags();
    // Only these intent flags shape the stack, and there is a single stack. The activity's
    // launchMode and task affinity from the manifest are not read, unlike on Android, where
    // FLAG_ACTIVITY_NEW_TASK on its own can start a separate task.
    if ((flags & Intent.FLAG_ACTIVITY_NEW_TASK) != 0 && (flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
      while (!stack.isEmpty()) close(top());
    } else if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
      for (int i = stack.size() - 1; i >= 0; i--)
        if (stack.get(i).activity.getClass() == type) {
          while (stack.size() > i) close(top());
          break;
        }
    }
    Screen below = stack.isEmpty() ? null : top();
    if (below != null && below.resumed) { below.controller.pause(); below.resumed = false; }
    Screen s = new Screen();
    s.intent = intent;
    s.requestCode = requestCode;
    s.requester = requester;
    s.controller = Robolectric.buildActivity(type, intent).create();
    s.activity = s.controller.get();
    if (s.activity.isFinishing()) {
      s.controller.destroy();
    } else {
      s.controller.start().postCreate(null).resume().visible();
      if (below != null && !below.stopped) { below.controller.stop(); below.stopped = true; }
      stack.add(s);
    }
  }

  /** An activity that called finish(): gone from the stack, its result to the one that asked. */
  void finish(Screen s) {
    stack.remove(s);
    if (s.resumed) s.controller.pause();
    if (!stack.isEmpty() && !top().resumed) bringBack(s);
    if (!s.stopped) s.controller.stop();
    s.controller.destroy();
  }

  /** The activity under the one gone comes back, with that one's result if it asked for it. */
  void bringBack(Screen gone) {
    Screen back = top();
    if (back.stopped) back.controller.restart();
    if (gone != null && gone.requestCode >= 0 && gone.requester == back.activity)
      shadowOf(back.activity).receiveResult(gone.intent, shadowOf(gone.activity).getResultCode(), shadowOf(gone.activity).getResultIntent());
    back.controller.resume();
    back.resumed = true;
    back.stopped = false;
  }

  /** Ends an activity that a clear-task or clear-top launch removes. */
  void close(Screen s) {
    stack.remove(s);
    if (s.resumed) s.controller.pause();
    if (!s.stopped) s.controller.stop();
    s.controller.destroy();
  }

  void startService(Intent intent) throws Exception {
    String name = intent.getComponent().getClassName();
    ServiceController<? extends Service> service = services.get(name);
    if (service == null) {
      service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
      services.put(name, service);
    }
    // One startId counter runs across all services, whereas Android numbers each service's start
    // requests separately; the flags are always 0 here.
    service.withIntent(intent).startCommand(0, ++startId);
  }

  void stopService(String name) {
    ServiceController<? extends Service> service = services.remove(name);
    if (service != null) service.destroy();
  }

  // ---- the screen

  Screen top() {
    if (stack.isEmpty()) throw new Refused("no activity on screen");
    return stack.get(stack.size() - 1);
  }

  Dialog dialog() {
    List<Dialog> shown = ShadowDialog.getShownDialogs();
    for (int i = shown.size() - 1; i >= 0; i--) if (shown.get(i).isShowing()) return shown.get(i);
    return null;
  }

  List<View> overlays() {
    List<View> views = new ArrayList<>();
    ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
    for (View v : new ArrayList<>(wm.getViews())) {
      // Overlays of other threads may be half added; those show on the next screen.
      if (!(v.getLayoutParams() instanceof WindowManager.LayoutParams)) continue;
      int type = ((WindowManager.LayoutParams) v.getLayoutParams()).type;
      if (type >= WindowManager.LayoutParams.FIRST_SYSTEM_WINDOW && type != WindowManager.LayoutParams.TYPE_TOAST) views.add(v);
    }
    return views;
  }

  /** The windows a tap can reach, the uppermost first; an open dialog keeps taps off its activity. */
  List<View> roots() {
    List<View> roots = new ArrayList<>(overlays());
    Dialog d = dialog();
    if (d != null) roots.add(0, d.getWindow().getDecorView());
    else if (!stack.isEmpty()) roots.add(top().activity.getWindow().getDecorView());
    return roots;
  }

  /** A view by id name or text; one with neither by the class name the screen shows for it. */
  View find(String key) {
    return first("no visible view " + key, v -> {
      String name = name(v.getId()), text = text(v);
      return key.equals(name) || key.equalsIgnoreCase(text) || links(v).containsKey(key)
          || name == null && text == null && v.isClickable() && key.equals(v.getClass().getSimpleName());
    });
  }

  View first(String none, Predicate<View> wanted) {
    for (View root : roots()) {
      View v = first(root, wanted);
      if (v != null) return v;
    }
    throw new Refused(none);
  }

  static View first(View v, Predicate<View> wanted) {
    if (v.getVisibility() != View.VISIBLE) return null;
    if (wanted.test(v)) return v;
    for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
      View found = first(((ViewGroup) v).getChildAt(i), wanted);
      if (found != null) return found;
    }
    return null;
  }

  /**
   * A tap on a view that does not take clicks lands on the nearest parent that does, on its window's
   * thread; a disabled view takes the tap and does nothing.
   */
  void click(View v) {
    while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
    if (!v.isEnabled()) return;
    View target = v;
    if (v.getHandler() != null && v.getHandler().getLooper() != Looper.myLooper()) v.getHandler().runWithScissors(target::performClick, 5000);
    else v.performClick();
  }

  /** The links in a text, by the words a tap on them hits. */
  static Map<String, ClickableSpan> links(View v) {
    Map<String, ClickableSpan> links = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    if (v instanceof TextView && ((TextView) v).getText() instanceof Spanned) {
      Spanned s = (Spanned) ((TextView) v).getText();
      for (ClickableSpan span : s.getSpans(0, s.length(), ClickableSpan.class))
        links.put(s.subSequence(s.getSpanStart(span), s.getSpanEnd(span)).toString(), span);
    }
    return links;
  }

  View row(AdapterView<?> list, int i) {
    if (i < 0 || i >= list.getCount()) throw new Refused("no row " + i);
    View child = list.getChildAt(i - list.getFirstVisiblePosition());
    return child != null ? child : list.getAdapter().getView(i, null, list);
  }

  List<MenuItem> menu() {
    Activity a = top().activity;
    // A new menu is built and onCreatePanelMenu runs on every call, and print makes one after each
    // command. Android creates the options menu once and only prepares it again until it is
    // invalidated.
    Menu menu = new RoboMenu(a);
    List<MenuItem> items = new ArrayList<>();
    if (a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu) && a.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu))
      for (int i = 0; i < menu.size(); i++) if (menu.getItem(i).isVisible()) items.add(menu.getItem(i));
    return items;
  }

  void print() {
    out.println();
    if (stack.isEmpty()) {
      out.println("== no activity on screen (the app is closed) ==");
    } else {
      Activity a = top().activity;
      out.println("== " + a.getClass().getSimpleName() + " \"" + a.getTitle() + "\" ==");
      dump(a.getWindow().getDecorView(), "  ");
      StringBuilder items = new StringBuilder();
      for (MenuItem item : menu()) items.append(" [").append(item.getTitle()).append("]");
      if (items.length() > 0) out.println("  menu:" + items);
    }
    Dialog d = dialog();
    if (d != null) {
      out.println("dialog: " + d.getClass().getSimpleName());
      dump(d.getWindow().getDecorView(), "  ");
    }
    for (View v : overlays()) {
      out.println("overlay window:");
      dump(v, "  ");
    }
    List<?> shown = shadowOf(app).getShownToasts();
    if (shown.size() > toasts) out.println("toast: " + ShadowToast.getTextOfLatestToast());
    toasts = shown.size();
    for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
      out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
    for (Map.Entry<String, ServiceController<? extends Service>> s : services.entrySet()) {
      Notification n = shadowOf(s.getValue().get()).getLastForegroundNotification();
      boolean foreground = n != null && !shadowOf(s.getValue().get()).isForegroundStopped();
      out.println("service running: " + s.getKey().substring(s.getKey().lastIndexOf('.') + 1) + (foreground ? " (foreground)" : ""));
    }
    for (String intent : left) out.println("left the app: " + intent.trim());
    left.clear();
    if (captureRequest != null) out.println("screen-capture prompt open: answer with capture allow|deny");
  }

  void dump(View v, String indent) {
    if (v.getVisibility() != View.VISIBLE) return;
    String name = name(v.getId());
    String text = text(v);
    boolean plain = v instanceof ViewGroup && (name == null || name.startsWith("android:"));
    if (!plain && (name != null && !name.startsWith("android:") || text != null || v instanceof Checkable || v.isClickable())) {
      StringBuilder line = new StringBuilder(indent);
      if (name != null) line.append(name).append(' ');
      line.append(v.getClass().getSimpleName());
      if (text != null) line.append(" \"").append(text).append('"');
      if (v instanceof EditText && text == null && ((EditText) v).getHint() != null) line.append(" hint \"").append(((EditText) v).getHint()).append('"');
      if (v instanceof TextView && ((TextView) v).getError() != null) line.append(" error \"").append(((TextView) v).getError()).append('"');
      for (String link : links(v).keySet()) line.append(" link \"").append(link).append('"');
      if (v instanceof Checkable) line.append(((Checkable) v).isChecked() ? " checked" : " unchecked");
      if (!v.isEnabled()) line.append(" disabled");
      out.println(line);
      indent += "  ";
    }
    if (v instanceof AdapterView) {
      Adapter adapter = ((AdapterView<?>) v).getAdapter();
      for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
        out.println(indent + "row " + i + ":");
        dump(row((AdapterView<?>) v, i), indent + "  ");
      }
    } else if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), indent);
    }
  }

  String name(int id) {
    if (id <= 0) return null;
    try {
      String pkg = app.getResources().getResourcePackageName(id);
      return (pkg.equals("android") ? "android:" : "") + app.getResources().getResourceEntryName(id);
    } catch (RuntimeException e) {
      return null;
    }
  }

  static String text(View v) {
    CharSequence t = v instanceof TextView ? ((TextView) v).getText() : v.getContentDescription();
    return t == null || t.length() == 0 ? null : t.toString();
  }

  static String describe(Intent intent) {
    StringBuilder s = new StringBuilder();
    if (intent.getAction() != null) s.append(intent.getAction());
    if (intent.getDataString() != null) s.append(' ').append(intent.getDataString());
    if (intent.getComponent() != null) s.append(' ').append(intent.getComponent().flattenToShortString());
    if (intent.getExtras() != null) for (String key : intent.getExtras().keySet()) s.append(' ').append(key).append('=').append(intent.getExtras().get(key));
    return s.toString();
  }

  /** A command the screen cannot take. */
  static final class Refused extends RuntimeException {
    Refused(String message) {
      super(message);
    }
  }

  void crash(Throwable e) {
    if (e instanceof Refused || e instanceof NumberFormatException) {
      out.println("! " + e.getMessage());
    } else {
      out.println("! the app threw:");
      e.printStackTrace(out);
    }
  }
}
