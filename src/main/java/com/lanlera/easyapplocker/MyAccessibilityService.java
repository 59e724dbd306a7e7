/*
 * Watches window-state changes across the device and turns them into commands for MainService. A
 * plain foreground-app change becomes command 2. Windows that show this app's name in the package
 * installer, in a dialog inside MainService.launchComponent's package, in the system settings app
 * or in the package checked in the last branch become command 1, which shows the lock.
 * dispatchCommand is the single exit point: below API 34 it starts MainService with the intent,
 * and from API 34 it calls MainService's static methods with appContext, which onCreate sets
 * before the first dispatch. Lifecycle callbacks send initialize (0) and widget refresh (7 on
 * connect, 8 on destroy), and the screen-off receiver sends relock (12).
 */
package com.lanlera.easyapplocker;

import android.accessibilityservice.AccessibilityService;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.List;
import java.util.Locale;

import app.api.AppPrefs;

import app.util.AppLog;

public class MyAccessibilityService extends AccessibilityService {

  private static final String TAG = MyAccessibilityService.class.getSimpleName();
  /**
   * Static, so it survives across events and across service instances. It is written only in the
   * launchComponent branch, where a delete dialog counts only if the previous window in that
   * package was launchComponent's own class.
   */
  public static String lastActivityClass = null;
  /**
   * Default input method id, reread for each recent event. Windows whose package appears inside
   * this string are ignored, so a keyboard opening never counts as an app switch.
   */
  private String inputMethod;
  /**
   * Set in onCreate. The API 34 path of dispatchCommand passes it to MainService, so it must be
   * set before any command is dispatched.
   */
  private Context appContext;
  /** Screen off relocks the foreground app (command 12). */
  private final BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      dispatchCommand(MainService.commandIntent(getApplicationContext(), 12));
    }
  };

  @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
  private String getLocalizedString(int resID) {
    Locale correctLocale = Locale.getDefault();
    Configuration configuration = new Configuration(getResources().getConfiguration());
    configuration.setLocale(correctLocale);
    Context localizedContext = createConfigurationContext(configuration);
    return "" + localizedContext.getText(resID);
  }

  /**
   * Looks up, inside the system settings app's own resources, the first of several possible string
   * keys that exists and returns its text, so the label matches that device's settings app.
   * Returns an empty string if the settings package is not found or none of the keys exist.
   */
  private String getSettingsLabel() {
    PackageManager packageManager = getPackageManager();
    Resources resources = null;
    try {
      resources = packageManager.getResourcesForApplication("com.android.settings");
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    // Keys are tried in this order. The loop stops at the first key whose identifier is non-zero,
    // because getIdentifier returns 0 when no resource has that name.
    String[] symbols = {
            "uninstall_text",
            "force_stop",
            "common_force_stop",
            "finish_application"
    };
    String result = "";
    if (resources != null) {
      for (String symbol : symbols) {
        int resourceId = resources.getIdentifier(symbol, "string", "com.android.settings");
        if (resourceId != 0) {
          result = resources.getString(resourceId);
          break;
        }
      }
    }
    return result;
  }

  /**
   * Return whether Accessibility Services is enabled.
   */
  public static boolean isAccessibilityServiceEnabled(Context context) {
    // Stays 0 if the setting is missing, which makes the method return false.
    int accessibilityEnabled = 0;
    try {
      accessibilityEnabled = Settings.Secure.getInt(context.getContentResolver(), android.provider.Settings.Secure.ACCESSIBILITY_ENABLED);
      AppLog.logDebug(TAG, "Setting: accessibilityEnabled=" + accessibilityEnabled);
    } catch (Settings.SettingNotFoundException e) {
      e.printStackTrace();
    }

    // ENABLED_ACCESSIBILITY_SERVICES holds component names joined by ':'. The splitter walks
    // through them one at a time.
    TextUtils.SimpleStringSplitter mStringColonSplitter = new TextUtils.SimpleStringSplitter(':');

    if (accessibilityEnabled == 1) {
      String settingValue = Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
      AppLog.logDebug(TAG, "Setting: " + settingValue);
      if (settingValue != null) {
        mStringColonSplitter.setString(settingValue);
        while (mStringColonSplitter.hasNext()) {
          String accessibilityService = mStringColonSplitter.next();
          AppLog.logDebug(TAG, "Setting: " + accessibilityService);
          // Both the full and the short, leading-dot form of the component name are accepted,
          // compared without regard to case.
          if (accessibilityService.equalsIgnoreCase("com.lanlera.easyapplocker/com.lanlera.easyapplocker.MyAccessibilityService")
                  || accessibilityService.equalsIgnoreCase("com.lanlera.easyapplocker/.MyAccessibilityService")) {
            return true;
          }
        }
      }
    }

    return false;
  }

  /**
   * Reports an ordinary foreground change as command 2. Windows from the system UI package are
   * skipped, so they never replace the foreground app.
   */
  private void handlePackageEvent(CharSequence packageName) {
    if (!packageName.equals("com.android.systemui")) {
      Intent intent = MainService.commandIntent(getApplicationContext(), 2)
              .putExtra("packageName", packageName);
      dispatchCommand(intent);
    }
  }

  /**
   * From API 34 the command runs in-process through MainService's static methods instead of
   * startService, and appContext must already be set. Codes: 0 initialize, 1 show lock for
   * packageName, 2 foreground app changed, 7 and 8 refresh the widget, 12 relock. Other codes do nothing on
   * this path. Below API 34 a failed start is only logged.
   */
  private void dispatchCommand(Intent intent) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      int command = intent.getIntExtra("command", 0);
      String packageName = intent.getStringExtra("packageName");
      if (command == 0) {
        MainService.initialize(this.appContext);
      } else if (command == 1) {
        MainService.showLockFor(this.appContext, packageName);
      } else if (command == 2) {
        MainService.handleForegroundApp(this.appContext, packageName, null, null);
      } else if (command == 7 || command == 8) {
        QuickSwitchWidget.update(this.appContext);
      } else if (command == 12) {
        MainService.relockForeground(this.appContext);
      }
    } else {
      try {
        startService(intent);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  @Override
  public void onAccessibilityEvent(AccessibilityEvent event) {
    AppLog.logInfo(TAG, "onAccessibilityEvent" + event.getPackageName() + "  " + event.getClassName());
    if (AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED == event.getEventType()) {
      // Event time and uptimeMillis share a clock, so gap is the event's age. For example, an
      // event stamped at uptime 10000 and read at 15000 has a gap of 5000 and is ignored.
      long gap = SystemClock.uptimeMillis() - event.getEventTime();
      if (gap < 4000) {
        inputMethod = Settings.Secure.getString(
                getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);

        // The check uses contains rather than equals, because the setting is a component string of
        // the form package/class, so a keyboard's package is a substring of it.
        if (event.getPackageName() != null && inputMethod != null && inputMethod.contains(event.getPackageName())) {
          return;
        }

        if (TextUtils.isEmpty(event.getPackageName())) {
          AppLog.logInfo(TAG, "return event.getPackageName() = null");
          return;
        }

        // When the package installer is in MainActivity.whitelist, any of its windows shows the
        // lock at once, without inspecting the window's content.
        if (MainApplication.packageInstallerPackage.equals(event.getPackageName())) {
          if(MainActivity.whitelist.contains(MainApplication.packageInstallerPackage)) {
            Intent intent = MainService.commandIntent(getApplicationContext(), 1)
                    .putExtra("packageName", event.getPackageName());
            dispatchCommand(intent);
            return;
          }
        }

        AccessibilityNodeInfo nodeInfo = null;
        try {
          // getSource can throw or return null. Either way the event is dropped and no command is
          // sent.
          nodeInfo = event.getSource();
        } catch (Exception e) {
          e.printStackTrace();
          return;
        }

        if (nodeInfo == null) {
          AppLog.logInfo(TAG, "return nodeInfo = null");
          return;
        }

        AppLog.logInfo(TAG, "nodeInfo class= " + nodeInfo.getClassName());
        // For an installer dialog or uninstaller screen, only the direct children of the source
        // node are checked. The lock shows when a child's text equals this app's name exactly. If
        // no child matches, the event falls through to handlePackageEvent as a plain foreground
        // change.
        if (event.getPackageName().toString().equals(MainApplication.packageInstallerPackage)
                && event.getClassName() != null && (event.getClassName().toString().contains("AlertDialog")
                || event.getClassName().toString().contains("UninstallerActivity"))) {
          for (int i = 0; i < nodeInfo.getChildCount(); i++) {
            AccessibilityNodeInfo node = nodeInfo.getChild(i);
            if (node != null) {
              CharSequence text = node.getText();
              // Concatenation turns a null text into the string "null", which never equals the app
              // name.
              String title = text + "";
              AppLog.logError(TAG, node.getClassName() + "" + node.getText());
              if (title.equals(getLocalizedString(R.string.app_name))) {
                Intent intent = MainService.commandIntent(getApplicationContext(), 1)
                        .putExtra("packageName", event.getPackageName());
                dispatchCommand(intent);
                // Every exit after getSource recycles the source node once, either at a return
                // like this one or at the end of the method.
                nodeInfo.recycle();
                return;
              }
            }
          }
        } else if ((MainService.launchComponent != null)
                && MainService.launchComponent.getPackageName().equals(event.getPackageName().toString())) {
          if (event.getClassName() != null && (event.getClassName().toString().contains("AlertDialog")
                  || event.getClassName().toString().contains("DeleteDialog"))) {
            if (lastActivityClass != null && lastActivityClass.equals(MainService.launchComponent.getClassName())) {
              // With the installer whitelisted, any such dialog shows the lock without checking
              // its text. Otherwise a child must contain the app name; this branch uses contains,
              // unlike the exact match in the installer branch.
              if(MainActivity.whitelist.contains(MainApplication.packageInstallerPackage)) {
                Intent intent = MainService.commandIntent(getApplicationContext(), 1)
                        .putExtra("packageName", event.getPackageName());
                dispatchCommand(intent);
                nodeInfo.recycle();
                return;
              }

              for (int i = 0; i < nodeInfo.getChildCount(); i++) {
                AccessibilityNodeInfo node = nodeInfo.getChild(i);
                if (node != null) {
                  CharSequence text = node.getText();
                  String title = text + "";
                  AppLog.logError(TAG, node.getClassName() + "" + node.getText());
                  if (title.contains(getLocalizedString(R.string.app_name))) {
                    Intent intent = MainService.commandIntent(getApplicationContext(), 1)
                            .putExtra("packageName", event.getPackageName());
                    dispatchCommand(intent);
                    nodeInfo.recycle();
                    return;
                  }
                }
              }
            }
          }
          // Updated after the dialog check, so the check compares against the previous window. A
          // matching dialog returns before this line and leaves the value unchanged.
          if (event.getClassName() != null) {
            lastActivityClass = event.getClassName().toString();
          }
        } else if (event.getPackageName().equals("com.android.systemui")) {
          // Opening recents sends command 2 with the system UI package itself, which
          // handlePackageEvent would otherwise filter out.
          if (event.getClassName() != null && event.getClassName().toString().contains("recents.RecentsActivity")) {
            Intent intent = MainService.commandIntent(getApplicationContext(), 2)
                    .putExtra("packageName", event.getPackageName());
            dispatchCommand(intent);
            nodeInfo.recycle();
            return;
          }
        } else if (event.getPackageName().equals("com.android.settings") || event.getPackageName().equals("")) {
          // findAccessibilityNodeInfosByText searches the whole subtree for a case-insensitive
          // substring. The app name must be on screen together with either the settings label or
          // this app's accessibility description text.
          List<AccessibilityNodeInfo> matches = nodeInfo.findAccessibilityNodeInfosByText(getLocalizedString(R.string.app_name));
          if (matches != null && matches.size() > 0) {
            String label = getSettingsLabel();
            AppLog.logError(TAG, "label = " + label);
            matches = nodeInfo.findAccessibilityNodeInfosByText(label);
            if (matches != null && matches.size() > 0) {
              Intent intent = MainService.commandIntent(getApplicationContext(), 1)
                      .putExtra("packageName", event.getPackageName());
              dispatchCommand(intent);
              nodeInfo.recycle();
              return;
            }
            matches = nodeInfo.findAccessibilityNodeInfosByText(getLocalizedString(R.string.accessibility_query_window_description));
            if (matches != null && matches.size() > 0) {
              Intent intent = MainService.commandIntent(getApplicationContext(), 1)
                      .putExtra("packageName", event.getPackageName());
              dispatchCommand(intent);
              nodeInfo.recycle();
              return;
            }
          }
        }
        else if(event.getPackageName().equals("com.miui.securitycenter")) {
          // Only the details activity of this package is checked, and only for this app's name.
          if(event.getClassName()!=null&&event.getClassName().equals("com.miui.appmanager.ApplicationsDetailsActivity")) {
            List<AccessibilityNodeInfo> findAccessibilityNodeInfosByText = nodeInfo.findAccessibilityNodeInfosByText(getLocalizedString(R.string.app_name));
            if (findAccessibilityNodeInfosByText != null && findAccessibilityNodeInfosByText.size() > 0) {
              Intent intent = MainService.commandIntent(getApplicationContext(), 1)
                      .putExtra("packageName", event.getPackageName());
              dispatchCommand(intent);
              nodeInfo.recycle();
              return;
            }
          }
        }

        // Any window that no branch claimed, including one that matched a branch's package but not
        // its text, is reported as a plain foreground change.
        handlePackageEvent(event.getPackageName());
        nodeInfo.recycle();
      }
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Must be set before the dispatch on the next line, because the API 34 path passes appContext
    // to MainService.initialize.
    appContext = getApplicationContext();
    dispatchCommand(MainService.commandIntent(getApplicationContext(), 0));
    // Registered here and unregistered in onDestroy, so the two calls must stay paired.
    registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));

  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    unregisterReceiver(screenOffReceiver);
    AppLog.logError(TAG, "onDestroy");
    dispatchCommand(MainService.commandIntent(getApplicationContext(), 8));
  }

  @Override
  public void onServiceConnected() {
    String id = getServiceInfo().getId();
    // The service's id is saved to AppPrefs each time the system connects the service.
    AppPrefs.getInstance(getApplicationContext()).setAccessibilityId(id);
    dispatchCommand(MainService.commandIntent(getApplicationContext(), 7));
    // Seeds inputMethod before the first event arrives; recent events reread it anyway.
    inputMethod = Settings.Secure.getString(getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
    AppLog.logError(TAG, "onServiceConnected");
  }

  @Override
  public void onInterrupt() {
    AppLog.logError(TAG, "onInterrupt");
  }
}
