/*
 * Stand-in for Capacitor's native bridge: the base of a plug-in. It reaches the host activity,
 * delivers events to the web app's listeners, reads and requests the permissions behind an alias,
 * and starts activities whose results go to the named callback method.
 */
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Plugin {
  protected Bridge bridge;
  private final Map<String, List<PluginCall>> listeners = new ConcurrentHashMap<>();

  void setBridge(Bridge bridge) { this.bridge = bridge; }

  public Context getContext() { return bridge.getContext(); }

  public Activity getActivity() { return bridge.getActivity(); }

  /** The web app's addListener: the call is resolved with the data of each later event. */
  public void addListener(String eventName, PluginCall call) {
    listeners.computeIfAbsent(eventName, name -> new CopyOnWriteArrayList<>()).add(call);
  }

  protected void notifyListeners(String eventName, JSObject data) {
    for (PluginCall call : listeners.getOrDefault(eventName, List.of())) call.resolve(data);
  }

  private String[] permissions(String alias) {
    for (Permission permission : getClass().getAnnotation(CapacitorPlugin.class).permissions())
      if (permission.alias().equals(alias)) return permission.strings();
    throw new IllegalArgumentException("unknown permission alias " + alias);
  }

  public PermissionState getPermissionState(String alias) {
    for (String permission : permissions(alias))
      if (getContext().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) return PermissionState.PROMPT;
    return PermissionState.GRANTED;
  }

  protected void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
    getActivity().requestPermissions(permissions(alias), bridge.pending(this, call, callbackName));
  }

  protected void startActivityForResult(PluginCall call, Intent intent, String callbackName) {
    getActivity().startActivityForResult(intent, bridge.pending(this, call, callbackName));
  }
}
