/*
 * Checks the ChatHost jobs that go over the network. Before each test a ProviderServer is saved as
 * the custom provider local with key sk-local, MainActivity is started, and a streamChunk listener
 * appends every chunk to chunks as requestId|chunk. The tests expect that server to answer chat
 * requests with the prompt reversed; the hosts helper adds an OutsideHosts server as the saved
 * proxy with its certificate trusted.
 */
package app.telvemex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.tls.HandshakeCertificates;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.OutsideHosts;
import standin.ProviderServer;

/**
 * request, cancelRequest and asr against the provider stand-in, saved as a custom provider; share,
 * edgeTts, fetchImage and the built-in provider through the outside hosts stand-in as the proxy.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest extends Host {
  private ProviderServer provider;
  private MainActivity activity;
  /**
   * A StringBuffer, whose appends are synchronized, because the listener callback can add chunks
   * while the test thread reads them.
   */
  private final StringBuffer chunks = new StringBuffer();

  @Before public void provider() throws Exception {
    provider = new ProviderServer(0, "sk-local", "local-model", 200);
    saveProvider("sk-local");
    activity = start();
    activity.getBridge().getPlugin("ChatHost").addListener("streamChunk", new PluginCall("addListener", new JSObject(),
        (data, error) -> chunks.append(data.optString("requestId")).append('|').append(data.optString("chunk"))));
  }

  @After public void close() { provider.close(); }

  private void saveProvider(String apiKey) throws Exception {
    save("providers", new JSONArray().put(new JSONObject().put("id", "local").put("baseUrl", provider.baseUrl())
        .put("apiKey", apiKey).put("models", new JSONArray().put("local-model"))));
  }

  /**
   * Builds request args of kind chat for provider local with one user message; stream picks
   * between a single reply and chunk events.
   */
  private static JSONObject chat(String requestId, boolean stream, String content) throws Exception {
    return new JSONObject().put("requestId", requestId).put("kind", "chat").put("providerId", "local").put("stream", stream)
        .put("body", new JSONObject().put("model", "local-model").put("messages", new JSONArray().put(new JSONObject().put("role", "user").put("content", content))));
  }

  /** The text of the streamed deltas, from the chunk events' SSE lines. */
  private String streamedText() throws Exception {
    StringBuilder text = new StringBuilder();
    // The pattern strips requestId| prefixes only for single-digit ids like r2; afterwards only
    // data: lines holding a JSON object count, other SSE lines are skipped, and substring(6) drops
    // the data: prefix.
    for (String line : chunks.toString().replaceAll("r[0-9]\\|", "").split("\n"))
      if (line.startsWith("data: {")) text.append(new JSONObject(line.substring(6)).getJSONArray("choices").getJSONObject(0).getJSONObject("delta").getString("content"));
    return text.toString();
  }

  @Test public void requestAnswersFromProvider() throws Exception {
    // A non-streamed reply carries the provider's response body as a JSON string in data.
    JSONObject answer = new JSONObject(ok(activity, "request", chat("r1", false, "hello")).getString("data"));
    assertEquals("olleh", answer.getJSONArray("choices").getJSONObject(0).getJSONObject("message").getString("content"));
  }

  @Test public void streamedRequestSendsChunkEvents() throws Exception {
    JSObject out = ok(activity, "request", chat("r2", true, "hello"));
    assertTrue(out.getBoolean("streamed"));
    assertFalse(out.getBoolean("cancelled"));
    // The first chunk event is tagged with the request id r2.
    assertTrue(chunks.toString().startsWith("r2|"));
    assertEquals("olleh", streamedText());
  }

  @Test public void cancelRequestStopsStream() throws Exception {
    Object[] out = new Object[1];
    // Sent directly rather than through Host.call, which would block until the stream ended; the
    // callback only stores the data.
    activity.getBridge().callPluginMethod("ChatHost", "execute", new PluginCall("execute",
        new JSObject().put("method", "request").put("args", chat("r3", true, "x".repeat(150))), (data, error) -> out[0] = data));
    // Waiting for the first chunk makes cancelRequest arrive while the stream is running.
    waitFor(() -> chunks.length() > 0);
    ok(activity, "cancelRequest", new JSONObject().put("requestId", "r3"));
    waitFor(() -> out[0] != null);
    assertTrue(((JSObject) out[0]).getBoolean("cancelled"));
    // Fewer than 150 streamed characters shows the stream stopped before the whole reversed prompt
    // arrived.
    assertTrue(streamedText().length() < 150);
  }

  @Test public void providerErrorsAreMapped() throws Exception {
    // The 201-character prompt is expected to be refused by the server, which surfaces as a
    // CONTEXT_LIMIT: error; an unsaved provider id gives the generic network failure message.
    assertTrue(fails(activity, "request", chat("r4", false, "x".repeat(201))).startsWith("CONTEXT_LIMIT:"));
    assertEquals("网络请求失败，请检查网络或本机代理", fails(activity, "request", chat("r5", false, "hi").put("providerId", "other")));
    // Saving the provider again with a key the server does not accept maps to the invalid-key
    // message.
    saveProvider("sk-wrong");
    assertEquals("API Key 无效", fails(activity, "request", chat("r6", false, "hi")));
  }

  @Test public void asrTranscribesUpload() throws Exception {
    String audio = Base64.encodeToString("你好 speech".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    assertEquals("你好 speech", ok(activity, "asr", new JSONObject().put("providerId", "local").put("base64", audio).put("mime", "audio/wav")).getString("text"));
  }

  /** The outside hosts stand-in, saved as the proxy, its certificate trusted as the real hosts' are. */
  private OutsideHosts hosts(String... shares) throws Exception {
    OutsideHosts hosts = new OutsideHosts(0, "sk-local", "local-model", shares);
    // Trust is set both through the javax.net.ssl properties pointing at OutsideHosts.TRUST_STORE
    // and as the default HttpsURLConnection socket factory, so connections made either way accept
    // the server's certificate.
    System.setProperty("javax.net.ssl.trustStore", OutsideHosts.TRUST_STORE);
    System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    System.setProperty("javax.net.ssl.trustStorePassword", "hosts");
    HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder().addTrustedCertificate(hosts.certificate.certificate()).build().sslSocketFactory());
    save("proxy", hosts.proxy(), "apiKey", "sk-local");
    return hosts;
  }

  @Test public void shareFetchesSharedChat() throws Exception {
    try (OutsideHosts hosts = hosts("share-1")) {
      JSONObject shared = new JSONObject(ok(activity, "request", new JSONObject().put("kind", "share").put("shareId", "share-1")).getString("data"));
      assertEquals("share-1", shared.getString("shareId"));
      assertEquals("无效请求", fails(activity, "request", new JSONObject().put("kind", "share").put("shareId", "a b")));
    }
  }

  @Test public void builtInProviderAnswersThroughProxy() throws Exception {
    try (OutsideHosts hosts = hosts()) {
      // The built-in provider's id uses the saved apiKey and reaches the server through the proxy,
      // giving the same reversed answer.
      JSONObject answer = new JSONObject(ok(activity, "request", chat("r7", false, "hello").put("providerId", "deepseek")).getString("data"));
      assertEquals("olleh", answer.getJSONArray("choices").getJSONObject(0).getJSONObject("message").getString("content"));
    }
  }

  @Test public void edgeTtsReturnsAudio() throws Exception {
    try (OutsideHosts hosts = hosts()) {
      String url = "wss://api.msedgeservices.com/tts/cognitiveservices/websocket/v1";
      JSONArray frames = new JSONArray().put("Path:speech.config\r\n\r\n{}").put("Path:ssml\r\n\r\n<speak><voice>你好 world</voice></speak>");
      JSObject audio = ok(activity, "edgeTts", new JSONObject().put("url", url + "?ConnectionId=1").put("frames", frames).put("requestId", "t1"));
      assertEquals("你好world", new String(Base64.decode(audio.getString("base64"), Base64.DEFAULT), StandardCharsets.UTF_8));
      assertEquals("Edge TTS 请求无效", fails(activity, "edgeTts", new JSONObject().put("url", url.replace("api.", "www.")).put("frames", frames).put("requestId", "t2")));
    }
  }

  @Test public void fetchImageReturnsDataUrl() throws Exception {
    try (OutsideHosts hosts = hosts()) {
      String image = ok(activity, "fetchImage", new JSONObject().put("url", "https://images.example.com/cat.png")).getString("dataUrl");
      assertTrue(image.startsWith("data:image/png;base64,iVBORw0KGgo"));
      // A URL ending in .html is refused as not an ordinary image.
      assertEquals("仅支持普通图片", fails(activity, "fetchImage", new JSONObject().put("url", "https://images.example.com/cat.html")));
    }
  }
}
