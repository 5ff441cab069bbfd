/*
 * Exercises Store, Providers and SyncCrypto directly, without starting the activity: which
 * settings saveSettings refuses and how it normalises them, how apply validates records and picks
 * between revisions, what replace-chat demands, how providers are resolved, validated and shaped
 * into request bodies, and that sealed data opens only unaltered under its own key.
 */
package app.telvemex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules that the jobs rest on: settings, records, chat replacement, providers and sealing. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest extends Host {
  private String refused(Object... pairs) {
    // Each case saves one change on top of the stored settings and returns the message of the
    // exception save throws.
    return assertThrows(Exception.class, () -> save(pairs)).getMessage();
  }

  @Test public void saveSettingsRefusesInvalidValues() throws Exception {
    assertEquals("配对密钥必须为 64 位十六进制字符", refused("syncKey", "ABC"));
    assertEquals("模型无效", refused("model", ""));
    JSONObject provider = new JSONObject().put("id", "p").put("baseUrl", "https://p.example").put("models", new JSONArray().put("m"));
    assertEquals("提供方重复", refused("providers", new JSONArray().put(provider).put(provider)));
    assertEquals("同步模式无效", refused("syncMode", "lan"));
    // Enabling sync while no relay URL is saved is refused.
    assertEquals("请填写转发服务地址", refused("syncEnabled", true));
    assertEquals("转发服务地址必须是 HTTPS", refused("relayUrl", "http://relay.example"));
    assertEquals("服务器访问密钥格式无效", refused("relayAccessKey", "short"));
    assertEquals("代理格式应为 http://127.0.0.1:端口", refused("proxy", "http://10.0.0.1:8080"));
    assertEquals("https://relay.example", save("relayUrl", "https://relay.example//").getString("relayUrl"));
  }

  @Test public void applyValidatesRecordsAndKeepsNewestRevision() throws Exception {
    Store store = store();
    // A revision without the padded form of rev(), here 1:x, and a message with role system are
    // both rejected; version 0 shows neither changed the state.
    assertThrows(Exception.class, () -> store.apply(new JSONArray().put(chat("c1", "1:x")), false));
    assertThrows(Exception.class, () -> store.apply(new JSONArray().put(message("m1", rev(1), "c1", "hi").put("role", "system")), false));
    assertEquals(0, store.version());
    JSONObject withSources = message("m1", rev(2), "c1", "new").put("sources", new JSONArray()
        .put(new JSONObject().put("url", "https://a.example")).put(new JSONObject().put("url", "javascript:alert(1)")));
    // Within one batch the rev(2) copy of m1 wins over rev(1); the next batch's rev(1) copy is
    // older and dropped, so content stays new and the version rises once, to 1.
    store.apply(new JSONArray().put(withSources).put(message("m1", rev(1), "c1", "old")), false);
    store.apply(new JSONArray().put(message("m1", rev(1), "c1", "older")), false);
    JSONObject kept = store.state().getJSONArray("records").getJSONObject(0);
    assertEquals("new", kept.getString("content"));
    // Of the two sources, the javascript: one is removed and the https one kept.
    assertEquals(1, kept.getJSONArray("sources").length());
    assertEquals(1, store.version());
  }

  @Test public void replaceChatNeedsCurrentHashAndLaterRevisions() throws Exception {
    Store store = store();
    store.apply(new JSONArray().put(chat("c1", rev(1))).put(message("m1", rev(1), "c1", "long")).put(chat("c2", rev(1))), false);
    String hash = store.control(new JSONObject().put("control", "inspect-chat").put("chatId", "c1")).getString("expectedHash");
    JSONObject replace = new JSONObject().put("control", "replace-chat").put("chatId", "c1").put("expectedHash", hash)
        .put("records", new JSONArray().put(chat("c1", rev(2))).put(message("m1", rev(2), "c1", "short")));
    // Each failing variant is a copy made through toString, so replace stays intact for the final
    // call; a wrong hash, a snapshot that omits m1, and m1 at rev(1), no later than the stored
    // copy, are refused in turn.
    assertEquals("压缩期间手机当前对话已更新，请先同步后重试", store.control(new JSONObject(replace.toString()).put("expectedHash", "0")).getString("error"));
    assertEquals("替换快照缺少删除标记", store.control(new JSONObject(replace.toString()).put("records", new JSONArray().put(chat("c1", rev(2))))).getString("error"));
    assertEquals("替换版本必须晚于手机当前对话", store.control(new JSONObject(replace.toString())
        .put("records", new JSONArray().put(chat("c1", rev(2))).put(message("m1", rev(1), "c1", "x")))).getString("error"));
    JSONObject done = store.control(replace);
    assertFalse(done.has("error"));
    // The valid replacement answers with its two records, while the store keeps three, c2
    // untouched and m1 now holding short.
    assertEquals(2, done.getJSONArray("records").length());
    assertEquals(3, store.state().getJSONArray("records").length());
    assertEquals("short", store.state().getJSONArray("records").getJSONObject(2).getString("content"));
    // A replacement also leaves one file under backups/manual-replacements.
    assertEquals(1, new File(app.getFilesDir(), "backups/manual-replacements").list().length);
    assertEquals("不支持的同步控制请求", store.control(new JSONObject().put("control", "drop-chat").put("chatId", "c1")).getString("error"));
  }

  @Test public void providersResolveAndValidate() throws Exception {
    JSONObject settings = new JSONObject().put("apiKey", "k");
    // An empty provider id resolves to the built-in provider's HTTPS address, and the saved custom
    // id p resolves to its entry.
    assertEquals("https://api.deepseek.com", Providers.resolve(settings, "").getString("baseUrl"));
    JSONObject local = new JSONObject().put("id", "p").put("baseUrl", "http://localhost:9/v1").put("models", new JSONArray().put("m"));
    assertEquals(local, Providers.resolve(settings.put("providers", new JSONArray().put(local)), "p"));
    assertEquals("提供方地址须为 HTTPS（本机接口可使用 HTTP）", assertThrows(Exception.class, () -> Providers.validate(new JSONObject(local.toString()).put("baseUrl", "http://p.example"))).getMessage());
    assertEquals("提供方配置无效", assertThrows(Exception.class, () -> Providers.validate(new JSONObject(local.toString()).put("id", "deepseek"))).getMessage());
    // With the provider's thinking set to effort, an enabled thinking block becomes
    // reasoning_effort high, and thinking and tools are left out of the body.
    JSONObject body = Providers.body(new JSONObject().put("thinking", new JSONObject().put("type", "enabled")).put("tools", new JSONArray()), local.put("thinking", "effort"));
    assertEquals("high", body.getString("reasoning_effort"));
    assertFalse(body.has("thinking") || body.has("tools"));
  }

  @Test public void sealedDataOpensOnlyUntouchedUnderItsKey() throws Exception {
    String key = "ab".repeat(32);
    JSONObject sealed = SyncCrypto.seal(new JSONObject().put("a", 1), key);
    assertEquals(1, SyncCrypto.open(sealed, key).getInt("a"));
    assertThrows(Exception.class, () -> SyncCrypto.open(sealed, "cd".repeat(32)));
    String text = sealed.getString("ciphertext");
    // Setting the first ciphertext character to A, or to B if it already is A, always changes it,
    // so opening must fail.
    JSONObject tampered = new JSONObject(sealed.toString()).put("ciphertext", (text.charAt(0) == 'A' ? "B" : "A") + text.substring(1));
    assertThrows(Exception.class, () -> SyncCrypto.open(tampered, key));
    // A changed v field is rejected with a protocol-version message.
    assertTrue(assertThrows(Exception.class, () -> SyncCrypto.open(new JSONObject(sealed.toString()).put("v", 2), key)).getMessage().contains("协议版本"));
  }
}
