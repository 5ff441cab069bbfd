package app.telvemex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ProviderServer;

/** request, cancelRequest and asr against the provider stand-in, saved as a custom provider. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest extends Host {
  private ProviderServer provider;
  private MainActivity activity;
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

  private static JSONObject chat(String requestId, boolean stream, String content) throws Exception {
    return new JSONObject().put("requestId", requestId).put("kind", "chat").put("providerId", "local").put("stream", stream)
        .put("body", new JSONObject().put("model", "local-model").put("messages", new JSONArray().put(new JSONObject().put("role", "user").put("content", content))));
  }

  /** The text of the streamed deltas, from the chunk events' SSE lines. */
  private String streamedText() throws Exception {
    StringBuilder text = new StringBuilder();
    for (String line : chunks.toString().replaceAll("r[0-9]\\|", "").split("\n"))
      if (line.startsWith("data: {")) text.append(new JSONObject(line.substring(6)).getJSONArray("choices").getJSONObject(0).getJSONObject("delta").getString("content"));
    return text.toString();
  }

  @Test public void requestAnswersFromProvider() throws Exception {
    JSONObject answer = new JSONObject(ok(activity, "request", chat("r1", false, "hello")).getString("data"));
    assertEquals("olleh", answer.getJSONArray("choices").getJSONObject(0).getJSONObject("message").getString("content"));
  }

  @Test public void streamedRequestSendsChunkEvents() throws Exception {
    JSObject out = ok(activity, "request", chat("r2", true, "hello"));
    assertTrue(out.getBoolean("streamed"));
    assertFalse(out.getBoolean("cancelled"));
    assertTrue(chunks.toString().startsWith("r2|"));
    assertEquals("olleh", streamedText());
  }

  @Test public void cancelRequestStopsStream() throws Exception {
    Object[] out = new Object[1];
    activity.getBridge().callPluginMethod("ChatHost", "execute", new PluginCall("execute",
        new JSObject().put("method", "request").put("args", chat("r3", true, "x".repeat(150))), (data, error) -> out[0] = data));
    waitFor(() -> chunks.length() > 0);
    ok(activity, "cancelRequest", new JSONObject().put("requestId", "r3"));
    waitFor(() -> out[0] != null);
    assertTrue(((JSObject) out[0]).getBoolean("cancelled"));
    assertTrue(streamedText().length() < 150);
  }

  @Test public void providerErrorsAreMapped() throws Exception {
    assertTrue(fails(activity, "request", chat("r4", false, "x".repeat(201))).startsWith("CONTEXT_LIMIT:"));
    assertEquals("网络请求失败，请检查网络或本机代理", fails(activity, "request", chat("r5", false, "hi").put("providerId", "other")));
    saveProvider("sk-wrong");
    assertEquals("API Key 无效", fails(activity, "request", chat("r6", false, "hi")));
  }

  @Test public void asrTranscribesUpload() throws Exception {
    String audio = Base64.encodeToString("你好 speech".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    assertEquals("你好 speech", ok(activity, "asr", new JSONObject().put("providerId", "local").put("base64", audio).put("mime", "audio/wav")).getString("text"));
  }
}
