/*
 * Checks the ChatHost execute methods that stay on the device: reading and writing state,
 * settings, export and download into MediaStore Downloads, the clipboard, opening links, the
 * microphone permission and image preparation. Each test starts MainActivity, calls through
 * Host.ok or Host.fails, and then checks the reply JSON together with what Robolectric's shadows
 * recorded, such as started services and activities, inserted rows and permission requests.
 */
package app.telvemex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.MediaStore;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JobsTest extends Host {
  @Test public void readGivesStateSettingsAndStatus() throws Exception {
    MainActivity activity = start();
    JSObject out = ok(activity, "read", new JSONObject());
    // A fresh store reads as version 0 with no records and the default model.
    assertEquals(0, out.getLong("stateVersion"));
    assertEquals(0, out.getJSONObject("state").getJSONArray("records").length());
    assertEquals("deepseek-flash", out.getJSONObject("settings").getString("model"));
    assertEquals("android", out.getString("platform"));
    JSONObject status = out.getJSONObject("status");
    assertFalse(status.getBoolean("listening"));
    assertFalse(status.getBoolean("relayConnected"));
    assertTrue(status.get("addresses") instanceof JSONArray);
    // Passing a knownVersion equal to the current version 0 leaves state out of the reply.
    assertFalse(ok(activity, "read", new JSONObject().put("knownVersion", 0)).has("state"));
  }

  @Test public void writeMergesAndChatActivityMarksBusyChat() throws Exception {
    MainActivity activity = start();
    JSONArray records = new JSONArray().put(chat("c1", rev(1))).put(message("m1", rev(1), "c1", "hi"));
    JSObject out = ok(activity, "write", new JSONObject().put("records", records));
    // The first write moves the version from 0 to 1 and, by default, returns the merged state
    // holding both records.
    assertEquals(0, out.getLong("baseVersion"));
    assertEquals(1, out.getLong("stateVersion"));
    assertEquals(2, out.getJSONObject("state").getJSONArray("records").length());
    // Repeating the identical write with returnState false leaves the version at 1.
    assertEquals(1, ok(activity, "write", new JSONObject().put("records", records).put("returnState", false)).getLong("stateVersion"));
    // Marking c1 active does not change the version, but afterwards inspect-chat on c1 returns an
    // error, checked here by a fragment of its message, instead of a hash.
    assertEquals(1, ok(activity, "chatActivity", new JSONObject().put("chatId", "c1").put("active", true)).getLong("stateVersion"));
    assertTrue(store().control(new JSONObject().put("control", "inspect-chat").put("chatId", "c1")).getString("error").contains("正在生成"));
  }

  @Test public void settingsSavesRestartsSyncAndRecolours() throws Exception {
    MainActivity activity = start();
    // Because syncEnabled is true with direct mode, the save restarts sync, which the test checks
    // as one stop and then one start of SyncService.
    JSONObject next = store().settings().put("theme", "light").put("syncEnabled", true).put("syncMode", "direct");
    assertEquals("light", ok(activity, "settings", next).getJSONObject("settings").getString("theme"));
    assertEquals(Color.parseColor("#F5F6F5"), activity.getWindow().getStatusBarColor());
    assertEquals(SyncService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    assertEquals(SyncService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    // Port 80 is below the allowed range, so the call fails and the stored port stays at 39281.
    assertEquals("端口应在 1024–65535 之间", fails(activity, "settings", next.put("port", 80)));
    assertEquals(39281, store().settings().getInt("port"));
  }

  /** The next MediaStore entry, with the stream that its bytes go to. */
  private ByteArrayOutputStream nextDownload(MainActivity activity) {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // The row URI with id 1 is the one the test expects the next insert to get, so whatever the
    // app writes there lands in bytes.
    shadowOf(activity.getContentResolver()).registerOutputStream(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1), bytes);
    return bytes;
  }

  private String savedName(MainActivity activity) {
    // Reads the display name from the first insert the shadow resolver recorded, so it fits tests
    // that insert one file.
    return shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getContentValues().getAsString(MediaStore.Downloads.DISPLAY_NAME);
  }

  @Test public void exportWritesBackupIntoDownloads() throws Exception {
    MainActivity activity = start();
    store().apply(new JSONArray().put(chat("c1", rev(1))), false);
    ByteArrayOutputStream bytes = nextDownload(activity);
    // export writes the stored records as a backup with schema 1 under a name of the form
    // TelveMex-<digits>.json.
    assertTrue(ok(activity, "export", new JSONObject()).getBoolean("saved"));
    JSONObject backup = new JSONObject(bytes.toString(StandardCharsets.UTF_8));
    assertEquals(1, backup.getInt("schema"));
    assertEquals("c1", backup.getJSONArray("records").getJSONObject(0).getString("id"));
    assertTrue(savedName(activity).matches("TelveMex-[0-9]+\\.json"));
  }

  @Test public void downloadWritesTextUnderLastPathSegment() throws Exception {
    MainActivity activity = start();
    ByteArrayOutputStream bytes = nextDownload(activity);
    // Only the last segment of docs/a/b.txt becomes the saved name, and the text is written as
    // UTF-8.
    assertTrue(ok(activity, "download", new JSONObject().put("filename", "docs/a/b.txt").put("text", "代码")).getBoolean("saved"));
    assertEquals("代码", bytes.toString(StandardCharsets.UTF_8));
    assertEquals("b.txt", savedName(activity));
  }

  @Test public void clipboardWriteThenRead() throws Exception {
    MainActivity activity = start();
    // An empty clipboard reads as an empty string.
    assertEquals("", ok(activity, "clipboard", new JSONObject()).getString("text"));
    ok(activity, "clipboardWrite", new JSONObject().put("text", "复制"));
    assertEquals("复制", ok(activity, "clipboard", new JSONObject()).getString("text"));
  }

  @Test public void openLinkOpensHttpOnly() throws Exception {
    MainActivity activity = start();
    ok(activity, "openLink", new JSONObject().put("url", "https://example.org/a"));
    Intent open = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, open.getAction());
    assertEquals("https://example.org/a", open.getDataString());
    // A file: URL is refused, and the null check after it shows no activity was started.
    assertEquals("链接协议无效", fails(activity, "openLink", new JSONObject().put("url", "file:///etc/hosts")));
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  @Test public void microphoneAsksAndRejectsWhenDenied() throws Exception {
    MainActivity activity = start();
    String[] error = new String[1];
    // Called without Host.call because the answer only comes after the permission result; the
    // callback keeps just the error.
    activity.getBridge().callPluginMethod("ChatHost", "execute", new PluginCall("execute", new JSObject().put("method", "microphone"), (data, message) -> error[0] = message));
    int code = shadowOf(activity).getLastRequestedPermission().requestCode;
    // Feeding back the request code the shadow recorded, with a denial, makes the pending call
    // fail with the permission message.
    activity.onRequestPermissionsResult(code, new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {PackageManager.PERMISSION_DENIED});
    assertEquals("麦克风权限未授予，可使用音频文件输入", error[0]);
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    // Once the permission is granted, the same method succeeds.
    ok(activity, "microphone", new JSONObject());
  }

  @Test public void prepareImageShrinksToJpegDataUrl() throws Exception {
    MainActivity activity = start();
    Bitmap bitmap = Bitmap.createBitmap(3000, 1500, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(Color.BLUE);
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
    JSObject image = ok(activity, "prepareImage", new JSONObject().put("dataUrl", "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP)));
    // Here the 3000×1500 image comes back 1400 wide, and the height follows the 2:1 ratio to 700.
    assertEquals(1400, image.getInt("width"));
    assertEquals(700, image.getInt("height"));
    assertEquals("image/jpeg", image.getString("mime"));
    assertTrue(image.getString("dataUrl").startsWith("data:image/jpeg;base64,"));
    // A data URL whose type is not an image is refused.
    assertEquals("图片格式无效或超过 20 MB", fails(activity, "prepareImage", new JSONObject().put("dataUrl", "data:text/plain;base64,aGk=")));
  }

  @Test public void unknownMethodIsRefused() throws Exception {
    // A method name the plugin does not handle fails with the unknown-operation error.
    assertEquals("未知操作", fails(start(), "nothing", new JSONObject()));
  }
}
