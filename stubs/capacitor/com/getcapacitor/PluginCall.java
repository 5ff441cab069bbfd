/*
 * Stand-in for Capacitor's native bridge: one call from the web app, with its data. resolve and
 * reject hand the result back to the caller through its Callback; a listener's call is resolved once
 * for each event.
 */
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginCall {
  public interface Callback { void result(JSObject data, String error); }

  private final String methodName;
  private final JSObject data;
  private final Callback callback;

  public PluginCall(String methodName, JSObject data, Callback callback) {
    this.methodName = methodName;
    this.data = data;
    this.callback = callback;
  }

  public String getMethodName() { return methodName; }

  public String getString(String name, String defaultValue) {
    Object value = data.opt(name);
    return value instanceof String ? (String) value : defaultValue;
  }

  public JSObject getObject(String name, JSObject defaultValue) {
    JSONObject value = data.optJSONObject(name);
    try { return value == null ? defaultValue : JSObject.fromJSONObject(value); } catch (JSONException e) { return defaultValue; }
  }

  public void resolve() { callback.result(new JSObject(), null); }

  public void resolve(JSObject result) { callback.result(result, null); }

  public void reject(String message) { callback.result(null, message); }
}
