/* Stand-in for Capacitor's native bridge: a JSON object passed between the web app and native code, whose put chains. */
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

public class JSObject extends JSONObject {
  public JSObject() {}

  public JSObject(String json) throws JSONException { super(json); }

  public static JSObject fromJSONObject(JSONObject object) throws JSONException { return new JSObject(object.toString()); }

  @Override public JSObject put(String key, Object value) {
    try { super.put(key, value); } catch (JSONException ignored) {}
    return this;
  }

  @Override public JSObject put(String key, boolean value) {
    try { super.put(key, value); } catch (JSONException ignored) {}
    return this;
  }
}
