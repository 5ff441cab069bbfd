/*
 * Hosts the Capacitor web app. It registers ChatHostPlugin before the bridge is created and starts
 * SyncService when settings enable sync. It also colours the system bars and WebView to match the
 * chosen or system theme.
 */
package app.telvemex.mobile;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;

import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override public void onCreate(Bundle b){registerPlugin(ChatHostPlugin.class);super.onCreate(b);applyAppearance();
    // On API 26 and above the service must be started as a foreground service; any failure here,
    // including reading settings, is ignored.
    try{if(Store.get(this).settings().optBoolean("syncEnabled")){Intent i=new Intent(this,SyncService.class);if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)startForegroundService(i);else startService(i);}}catch(Exception ignored){}}
  @Override public void onConfigurationChanged(Configuration config){super.onConfigurationChanged(config);applyAppearance();}
  public void applyAppearance(){runOnUiThread(()->{
    try{
      // A theme of "dark" or "light" forces the mode; any other value follows the system night
      // mode.
      String theme=Store.get(this).settings().optString("theme","system");int mode=getResources().getConfiguration().uiMode&Configuration.UI_MODE_NIGHT_MASK;boolean dark=theme.equals("dark")||(!theme.equals("light")&&mode==Configuration.UI_MODE_NIGHT_YES);int color=Color.parseColor(dark?"#252321":"#F5F6F5");
      // Light bar appearance is turned on only when not dark, so bar icons contrast with the
      // chosen colour.
      getWindow().setStatusBarColor(color);getWindow().setNavigationBarColor(color);WindowInsetsControllerCompat c=new WindowInsetsControllerCompat(getWindow(),getWindow().getDecorView());c.setAppearanceLightStatusBars(!dark);c.setAppearanceLightNavigationBars(!dark);if(getBridge()!=null&&getBridge().getWebView()!=null)getBridge().getWebView().setBackgroundColor(color);
    }catch(Exception ignored){}});}
}
