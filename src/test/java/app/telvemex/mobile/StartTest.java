/*
 * Checks start-up: the ChatHost plugin is registered, the saved or system theme colours the bars
 * and the WebView, SyncService starts only when sync is enabled in these cases, and settings and
 * records survive a new Store instance.
 */
package app.telvemex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;

import java.lang.reflect.Field;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends Host {
  @Test public void startLoadsPluginColoursBarsAndStartsSync() throws Exception {
    save("theme", "dark", "syncEnabled", true, "syncMode", "direct");
    MainActivity activity = start();
    assertNotNull(activity.getBridge().getPlugin("ChatHost"));
    int dark = Color.parseColor("#252321");
    // A dark theme paints the status bar, navigation bar and WebView background with the same
    // #252321.
    assertEquals(dark, activity.getWindow().getStatusBarColor());
    assertEquals(dark, activity.getWindow().getNavigationBarColor());
    assertEquals(dark, shadowOf(activity.getBridge().getWebView()).getBackgroundColor());
    assertEquals(SyncService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
  }

  @Config(qualifiers = "night")
  @Test public void systemThemeFollowsNightModeAndSyncOffStartsNothing() throws Exception {
    MainActivity activity = start();
    assertEquals(Color.parseColor("#252321"), activity.getWindow().getStatusBarColor());
    assertNull(shadowOf(app).getNextStartedService());
    save("theme", "light");
    activity.applyAppearance();
    assertEquals(Color.parseColor("#F5F6F5"), activity.getWindow().getStatusBarColor());
  }

  @Test public void storeKeepsSettingsAndRecordsAcrossInstances() throws Exception {
    save("model", "kept-model");
    store().apply(new JSONArray().put(chat("c1", rev(1))), false);
    Field instance = Store.class.getDeclaredField("instance");
    instance.setAccessible(true);
    // After the instance field is cleared the saved model and record still read back, so they were
    // kept beyond the cleared object.
    instance.set(null, null);
    assertEquals("kept-model", store().settings().getString("model"));
    assertEquals("c1", store().state().getJSONArray("records").getJSONObject(0).getString("id"));
  }
}
