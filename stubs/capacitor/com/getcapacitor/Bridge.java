/*
 * Stand-in for Capacitor's native bridge: holds the WebView and the loaded plug-ins, runs the web
 * app's calls on them by plug-in and method name, and hands permission and activity results to the
 * callback method that asked for them.
 */
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class Bridge {
  private final Activity activity;
  private final WebView webView;
  private final Map<String, Plugin> plugins = new ConcurrentHashMap<>();
  private final Map<Integer, Object[]> pending = new ConcurrentHashMap<>();
  private final AtomicInteger codes = new AtomicInteger(1000);

  Bridge(Activity activity, WebView webView, List<Class<? extends Plugin>> classes) throws Exception {
    this.activity = activity;
    this.webView = webView;
    for (Class<? extends Plugin> type : classes) {
      Plugin plugin = type.getDeclaredConstructor().newInstance();
      plugin.setBridge(this);
      plugins.put(type.getAnnotation(CapacitorPlugin.class).name(), plugin);
    }
  }

  public WebView getWebView() { return webView; }

  public Context getContext() { return activity; }

  public Activity getActivity() { return activity; }

  public Plugin getPlugin(String name) { return plugins.get(name); }

  /** Runs a @PluginMethod of a loaded plug-in, as the web app's call does. */
  public void callPluginMethod(String pluginName, String methodName, PluginCall call) throws Exception {
    Plugin plugin = plugins.get(pluginName);
    Method method = plugin.getClass().getMethod(methodName, PluginCall.class);
    if (!method.isAnnotationPresent(PluginMethod.class)) throw new NoSuchMethodException(methodName);
    // The method runs at once on the caller's thread, whereas Capacitor queues plug-in calls on
    // its own background handler thread.
    method.invoke(plugin, call);
  }

  int pending(Plugin plugin, PluginCall call, String callbackName) {
    int code = codes.incrementAndGet();
    pending.put(code, new Object[] {plugin, call, callbackName});
    return code;
  }

  private void finish(int code, boolean activityResult, int resultCode, Intent data) {
    Object[] entry = pending.remove(code);
    if (entry == null) return;
    try {
      Plugin plugin = (Plugin) entry[0];
      Method method = activityResult ? plugin.getClass().getDeclaredMethod((String) entry[2], PluginCall.class, ActivityResult.class)
          : plugin.getClass().getDeclaredMethod((String) entry[2], PluginCall.class);
      method.setAccessible(true);
      if (activityResult) method.invoke(plugin, entry[1], new ActivityResult(resultCode, data)); else method.invoke(plugin, entry[1]);
    } catch (Exception e) {
      ((PluginCall) entry[1]).reject(String.valueOf(e));
    }
  }

  void onPermissionsResult(int code) { finish(code, false, 0, null); }

  void onActivityResult(int code, int resultCode, Intent data) { finish(code, true, resultCode, data); }
}
