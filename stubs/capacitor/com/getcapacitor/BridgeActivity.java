/*
 * Stand-in for Capacitor's native bridge: the activity that hosts the web app. Plug-ins registered
 * before onCreate are loaded into the bridge, whose WebView becomes the content; permission and
 * activity results are passed on to the bridge.
 */
package com.getcapacitor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

public class BridgeActivity extends Activity {
  protected Bridge bridge;
  private final List<Class<? extends Plugin>> initialPlugins = new ArrayList<>();

  public void registerPlugin(Class<? extends Plugin> plugin) { initialPlugins.add(plugin); }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    WebView webView = new WebView(this);
    setContentView(webView);
    try { bridge = new Bridge(this, webView, initialPlugins); } catch (Exception e) { throw new IllegalStateException(e); }
  }

  public Bridge getBridge() { return bridge; }

  @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    bridge.onPermissionsResult(requestCode);
  }

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    bridge.onActivityResult(requestCode, resultCode, data);
  }
}
