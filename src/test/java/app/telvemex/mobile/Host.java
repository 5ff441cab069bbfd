/*
 * Base for the Robolectric tests: before each test it resets Store's static instance and
 * SyncService's static status fields, then the tests start MainActivity and drive the ChatHost
 * plugin's execute method the way the web app does. call posts one execute call and pumps the main
 * looper until the callback fills a {data, error} pair, and ok and fails assert which side came
 * back. save merges key/value pairs into the stored settings, and chat, message and rev build
 * records for the store.
 */
package app.telvemex.mobile;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Starts the app as a device does and calls ChatHost.execute as the web app does. */
abstract class Host {
  Application app;

  /**
   * Runs before every test so one test's Store object, sync flags or last-sync time cannot carry
   * into the next through these statics; app is set here because store() and save() read it.
   */
  @Before public void freshStore() throws Exception {
    Field instance = Store.class.getDeclaredField("instance");
    instance.setAccessible(true);
    instance.set(null, null);
    SyncService.listening = false;
    SyncService.error = "";
    SyncService.lastSync = 0;
    app = RuntimeEnvironment.getApplication();
  }

  Store store() throws Exception { return Store.get(app); }

  /** The saved settings with the given changes, saved again. */
  JSONObject save(Object... pairs) throws Exception {
    JSONObject settings = store().settings();
    // pairs alternate key and value, e.g. save("theme", "dark", "syncEnabled", true) puts two
    // entries; an odd count throws on pairs[i + 1].
    for (int i = 0; i < pairs.length; i += 2) settings.put((String) pairs[i], pairs[i + 1]);
    store().saveSettings(settings);
    // Reads the settings back instead of returning the local object, so callers see the values as
    // Store holds them after the save.
    return store().settings();
  }

  static MainActivity start() { return Robolectric.buildActivity(MainActivity.class).setup().get(); }

  /** Runs one call and returns {data, error}, running the main looper while it waits. */
  static Object[] call(MainActivity activity, String method, JSONObject args) throws Exception {
    Object[] out = new Object[2];
    CountDownLatch done = new CountDownLatch(1);
    activity.getBridge().callPluginMethod("ChatHost", "execute", new PluginCall("execute", new JSObject().put("method", method).put("args", args),
        (data, error) -> { out[0] = data; out[1] = error; done.countDown(); }));
    waitFor(() -> done.getCount() == 0);
    return out;
  }

  static JSObject ok(MainActivity activity, String method, JSONObject args) throws Exception {
    Object[] out = call(activity, method, args);
    assertNull((String) out[1], out[1]);
    return (JSObject) out[0];
  }

  static String fails(MainActivity activity, String method, JSONObject args) throws Exception {
    Object[] out = call(activity, method, args);
    assertNotNull("expected an error", out[1]);
    return (String) out[1];
  }

  static void waitFor(BooleanSupplier condition) throws Exception {
    long until = System.currentTimeMillis() + 20000;
    // Idles once before the first check so work already queued can satisfy the condition at once;
    // after that it polls every 10 ms and gives up with an AssertionError after 20 seconds.
    for (shadowOf(Looper.getMainLooper()).idle(); !condition.getAsBoolean(); shadowOf(Looper.getMainLooper()).idle()) {
      if (System.currentTimeMillis() > until) throw new AssertionError("timed out");
      TimeUnit.MILLISECONDS.sleep(10);
    }
    // A last idle after the condition holds runs main-thread work queued along with the result, so
    // the assertions that follow can see it.
    shadowOf(Looper.getMainLooper()).idle();
  }

  static int freePort() throws Exception { try (ServerSocket socket = new ServerSocket(0)) { return socket.getLocalPort(); } }

  /**
   * rev(1) gives sixteen digits, 0000000000000001, then a colon and a fixed UUID; the zero padding
   * makes the text order of such strings match the order of their times.
   */
  static String rev(long time) { return String.format("%016d:%s", time, "0123abcd-0000-4000-8000-00000000abcd"); }

  static JSONObject chat(String id, String rev) throws Exception { return new JSONObject().put("id", id).put("rev", rev).put("type", "chat").put("title", "T " + id); }

  static JSONObject message(String id, String rev, String chatId, String content) throws Exception {
    return new JSONObject().put("id", id).put("rev", rev).put("type", "message").put("chatId", chatId).put("role", "user").put("content", content);
  }
}
