package app.telvemex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.PowerManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.tls.HandshakeCertificates;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

import standin.RelayServer;

/** SyncService from saved settings, with the test as the other device. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest extends Host {
  private static JSONObject request(String id, JSONArray records, JSONArray known) throws Exception {
    // known lists [id, rev] pairs the sender already has; at is the current time, which the direct
    // test replaces with 1 to make a stale request.
    return new JSONObject().put("kind", "request").put("id", id).put("at", System.currentTimeMillis()).put("records", records).put("known", known);
  }

  private static JSONObject post(int port, JSONObject sealed) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/sync").openConnection();
    connection.setRequestMethod("POST");
    connection.setDoOutput(true);
    try (OutputStream out = connection.getOutputStream()) { out.write(sealed.toString().getBytes(StandardCharsets.UTF_8)); }
    // HttpURLConnection throws IOException from getInputStream for an error status or a refused
    // connection, which the tests use to detect refusals.
    return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
  }

  private ServiceController<SyncService> startService() throws Exception {
    ServiceController<SyncService> service = Robolectric.buildService(SyncService.class).create().startCommand(0, 1);
    waitFor(() -> SyncService.listening);
    assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
    assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    return service;
  }

  private static void stop(ServiceController<SyncService> service) {
    // The wake lock is fetched before destroy so its isHeld state can still be checked afterwards.
    PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
    service.destroy();
    assertFalse(SyncService.listening);
    assertFalse(wakeLock.isHeld());
  }

  @Test public void directPeerMergesAnswersDeltaAndControl() throws Exception {
    int port = freePort();
    String key = save("syncEnabled", true, "syncMode", "direct", "port", port).getString("syncKey");
    store().apply(new JSONArray().put(chat("c1", rev(1))).put(chat("c3", rev(1))), false);
    ServiceController<SyncService> service = startService();
    JSONObject sealed = SyncCrypto.seal(request(UUID.randomUUID().toString(), new JSONArray().put(chat("c2", rev(2))),
        new JSONArray().put(new JSONArray().put("c1").put(rev(1))).put(new JSONArray().put("c2").put(rev(2)))), key);
    JSONObject reply = SyncCrypto.open(post(port, sealed), key);
    assertEquals("response", reply.getString("kind"));
    JSONArray delta = reply.getJSONArray("records");
    assertEquals(1, delta.length());
    assertEquals("c3", delta.getJSONObject(0).getString("id"));
    assertEquals(3, store().state().getJSONArray("records").length());
    // Posting the same sealed request, same id, again is refused, as is one whose at is 1.
    assertThrows(IOException.class, () -> post(port, sealed));
    assertThrows(IOException.class, () -> post(port, SyncCrypto.seal(request(UUID.randomUUID().toString(), new JSONArray(), null).put("at", 1), key)));
    JSONObject inspect = SyncCrypto.open(post(port, SyncCrypto.seal(request(UUID.randomUUID().toString(), new JSONArray(), null)
        .put("control", "inspect-chat").put("chatId", "c1"), key)), key);
    // inspect-chat over sync returns c1's stored revision and a 64-character expectedHash.
    assertEquals(rev(1), inspect.getJSONArray("known").getJSONArray(0).getString(1));
    assertEquals(64, inspect.getString("expectedHash").length());
    assertTrue(SyncService.lastSync > 0);
    stop(service);
    // Once stopped, the port no longer answers.
    assertThrows(IOException.class, () -> post(port, sealed));
  }

  @Test public void relayAgentAnswersChunkedRequest() throws Exception {
    RelayServer relay = new RelayServer(freePort(), "");
    relay.start();
    KeyStore trust = KeyStore.getInstance("PKCS12");
    trust.load(null, null);
    trust.setCertificateEntry("relay", relay.certificate.certificate());
    File file = File.createTempFile("relay", ".p12");
    // A PKCS12 trust store holding only the relay's certificate, written to a temp file and named
    // in the javax.net.ssl properties for connections that use the default trust settings.
    try (FileOutputStream out = new FileOutputStream(file)) { trust.store(out, "relay".toCharArray()); }
    System.setProperty("javax.net.ssl.trustStore", file.getPath());
    System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    System.setProperty("javax.net.ssl.trustStorePassword", "relay");
    String url = "https://127.0.0.1:" + relay.getPort();
    String key = save("syncEnabled", true, "syncMode", "relay", "relayUrl", url + "/").getString("syncKey");
    // A 60000-character message makes the reply large enough that the parts > 1 check below holds.
    store().apply(new JSONArray().put(message("m1", rev(1), "c1", "长".repeat(60000))), false);
    MainActivity activity = start();
    ServiceController<SyncService> service = startService();
    assertTrue(ok(activity, "read", new JSONObject()).getJSONObject("status").getBoolean("relayConnected"));

    LinkedBlockingQueue<JSONObject> frames = new LinkedBlockingQueue<>();
    HandshakeCertificates trusted = new HandshakeCertificates.Builder().addTrustedCertificate(relay.certificate.certificate()).build();
    OkHttpClient client = new OkHttpClient.Builder().sslSocketFactory(trusted.sslSocketFactory(), trusted.trustManager()).build();
    WebSocket desktop = client.newWebSocket(new Request.Builder().url(url.replace("https", "wss") + "/relay").build(), new WebSocketListener() {
      @Override public void onMessage(WebSocket socket, String text) { try { frames.add(new JSONObject(text)); } catch (Exception ignored) {} }
    });
    // The room comes from RelayAgent.roomId of the shared key; the relay answers the join with a
    // joined frame.
    desktop.send(new JSONObject().put("type", "join").put("role", "desktop").put("room", RelayAgent.roomId(key)).toString());
    assertEquals("joined", frames.poll(10, TimeUnit.SECONDS).getString("type"));
    String id = UUID.randomUUID().toString();
    String sealed = SyncCrypto.seal(request(id, new JSONArray().put(chat("c1", rev(2))), new JSONArray()), key).toString();
    // Sends the sealed request as 100-character data frames, end set on the last; e.g. a length of
    // 250 gives offsets 0, 100 and 200, and only 200 + 100 >= 250 marks the end.
    for (int offset = 0; offset < sealed.length(); offset += 100)
      desktop.send(new JSONObject().put("type", "data").put("id", id).put("data", sealed.substring(offset, Math.min(sealed.length(), offset + 100)))
          .put("end", offset + 100 >= sealed.length()).toString());
    StringBuilder answer = new StringBuilder();
    int parts = 0;
    // poll waits up to 20 seconds per frame and returns null on timeout, which fails the test;
    // collecting stops at the frame marked end.
    for (JSONObject frame = frames.poll(20, TimeUnit.SECONDS); ; frame = frames.poll(20, TimeUnit.SECONDS)) {
      assertEquals(id, frame.getString("id"));
      answer.append(frame.getString("data"));
      parts++;
      if (frame.getBoolean("end")) break;
    }
    assertTrue(parts > 1);
    JSONObject reply = SyncCrypto.open(new JSONObject(answer.toString()), key);
    assertEquals(id, reply.getString("id"));
    // With an empty known list the reply carries both stored records, m1 and the c1 just received.
    assertEquals(2, reply.getJSONArray("records").length());
    assertEquals(2, store().state().getJSONArray("records").length());
    desktop.close(1000, "done");
    stop(service);
    relay.stop();
  }
}
