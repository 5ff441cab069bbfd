/*
 * Keeps the app's chat records and settings as AES-GCM encrypted JSON files in app storage, using
 * a key held in the Android Keystore. A single process-wide instance decrypts both files once at
 * startup, keeps them in memory, and rewrites the whole file after each accepted change. Incoming
 * sync records pass through add, which validates and rebuilds each one and keeps only the record
 * with the highest rev per id. mergeCore and control are the only paths that change the records,
 * and each bumps an in-memory version counter. Public methods are synchronized on the instance, so
 * reads never see a half-applied merge.
 */
package app.telvemex.mobile;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

/** 本地记录和手机参数使用 Android Keystore 生成的密钥加密保存。 */
public final class Store {
	/**
	 * Lazily created singleton, guarded by the synchronized get.
	 */
	private static Store instance;
	private final Context context;
	/**
	 * Keystore-backed AES key; every file written by persist is sealed with it, so read can only
	 * open files written on this install.
	 */
	private final SecretKey key;
	/**
	 * Decrypted in-memory copies of records.enc and settings.enc; they are replaced only after the
	 * matching persist succeeds.
	 */
	private JSONObject state, settings;
	/**
	 * Counts successful record changes in this process only; it is not saved, so it restarts at 0
	 * after the app restarts.
	 */
	private long version = 0;
	/**
	 * Chat ids the UI reports as busy; control refuses to replace these chats.
	 */
	private final Set<String> activeChats = new HashSet<>();

	private Store(Context app) throws Exception {
		context = app;
		KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
		ks.load(null);
		// The key is created once under a fixed alias and reused afterwards, so files from earlier
		// launches stay readable.
		if (!ks.containsAlias("telvemex.local")) {
			KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
			generator.init(new KeyGenParameterSpec.Builder("telvemex.local",
					KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
					.setBlockModes(KeyProperties.BLOCK_MODE_GCM)
					.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).build());
			generator.generateKey();
		}
		key = (SecretKey) ks.getKey("telvemex.local", null);
		state = read("records.enc");
		settings = read("settings.enc");
		// read returns null only when neither the file nor its backup exists, because a damaged
		// file throws. A fresh store therefore gets a new random deviceId and an empty records
		// list.
		if (state == null) persist("records.enc", state = new JSONObject().put("schema", 1)
				.put("deviceId", UUID.randomUUID().toString()).put("records", new JSONArray()));
		if (settings == null) {
			// 32 random bytes become 64 lowercase hex characters, which is the exact form
			// saveSettings later requires for syncKey.
			byte[] raw = new byte[32]; new SecureRandom().nextBytes(raw);
			StringBuilder hex = new StringBuilder(); for (byte b : raw) hex.append(String.format(Locale.ROOT, "%02x", b));
			persist("settings.enc", settings = new JSONObject().put("apiKey", "").put("model", "deepseek-flash")
					.put("proxy", "").put("syncEnabled", false).put("port", 39281).put("syncKey", hex.toString()));
		}
	}

	public static synchronized Store get(Context c) throws Exception {
		// The application context is stored, so a caller passing an Activity does not keep it
		// alive.
		if (instance == null) instance = new Store(c.getApplicationContext());
		return instance;
	}

	private JSONObject read(String name) throws Exception {
		AtomicFile file = new AtomicFile(new File(context.getFilesDir(), name));
		// AtomicFile keeps a .bak copy during writes, and readFully recovers from it, so the
		// presence of either file counts.
		if (!file.getBaseFile().exists() && !new File(file.getBaseFile() + ".bak").exists()) return null;
		byte[] blob = file.readFully();
		// Files use the layout 12-byte IV, then ciphertext, then a 16-byte GCM tag, so anything
		// under 12 + 16 = 28 bytes cannot be valid.
		if (blob.length < 28) throw new IOException("本机数据文件损坏");
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, Arrays.copyOfRange(blob, 0, 12)));
		// doFinal checks the GCM tag, so a tampered or foreign file throws here instead of
		// returning JSON.
		return new JSONObject(new String(cipher.doFinal(Arrays.copyOfRange(blob, 12, blob.length)), StandardCharsets.UTF_8));
	}

	private void persist(String name, JSONObject value) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		// No IV is supplied; the cipher generates a fresh random one for each write, and that IV
		// is stored ahead of the ciphertext for read to use.
		cipher.init(Cipher.ENCRYPT_MODE, key);
		byte[] encrypted = cipher.doFinal(value.toString().getBytes(StandardCharsets.UTF_8));
		AtomicFile file = new AtomicFile(new File(context.getFilesDir(), name));
		FileOutputStream output = null;
		try {
			output = file.startWrite();
			output.write(cipher.getIV());
			output.write(encrypted);
			file.finishWrite(output);
		} catch (Exception error) {
			// failWrite discards the partial new file, leaving the previous contents in place.
			if (output != null) file.failWrite(output);
			throw error;
		}
	}

	/**
	 * Returns a deep copy made by reparsing, so callers cannot change the cached state.
	 */
	public synchronized JSONObject state() throws Exception { return new JSONObject(state.toString()); }
	public synchronized long version() { return version; }

	/**
	 * baseVersion and stateVersion are equal when the batch changed nothing, which lets callers
	 * tell whether a merge happened.
	 */
	public synchronized JSONObject apply(JSONArray records, boolean wantState) throws Exception {
		long baseVersion = version;
		mergeCore(records);
		JSONObject response = new JSONObject().put("baseVersion", baseVersion).put("stateVersion", version);
		if (wantState) response.put("state", state());
		return response;
	}

	public synchronized JSONObject settings() throws Exception { return new JSONObject(settings.toString()); }

	public synchronized void saveSettings(JSONObject next) throws Exception {
		// Each check throws before anything is written, so invalid settings leave both the file
		// and the cache unchanged.
		if (!next.optString("syncKey").matches("[a-f0-9]{64}")) throw new IOException("配对密钥必须为 64 位十六进制字符");
		int port = next.optInt("port", 0);
		if (port < 1024 || port > 65535) throw new IOException("端口应在 1024–65535 之间");
		if (next.optString("model").isEmpty() || next.optString("model").length() > 160) throw new IOException("模型无效");
		JSONArray providers = next.optJSONArray("providers");
		if (providers != null) {
			if (providers.length() > 30) throw new IOException("提供方过多");
			Set<String> ids = new HashSet<>();
			for (int i = 0; i < providers.length(); i++) {
				JSONObject provider = providers.getJSONObject(i);
				Providers.validate(provider);
				// Provider ids must be unique within the list; a second occurrence of an id is
				// rejected.
				if (!ids.add(provider.getString("id"))) throw new IOException("提供方重复");
			}
		}
		// A missing syncMode counts as relay, both here and in the relay-address check below.
		if (!Arrays.asList("relay", "direct").contains(next.optString("syncMode", "relay")))
			throw new IOException("同步模式无效");
		String relayUrl = next.optString("relayUrl", "");
		// The normalised relay address replaces the input value before the settings are saved.
		if (!relayUrl.isEmpty()) relayUrl = RelayAgent.baseUrl(relayUrl);
		if (next.optBoolean("syncEnabled") && next.optString("syncMode", "relay").equals("relay") && relayUrl.isEmpty())
			throw new IOException("请填写转发服务地址");
		next.put("relayUrl", relayUrl);
		String relayKey = next.optString("relayAccessKey", "");
		if (!relayKey.isEmpty() && !relayKey.matches("[A-Za-z0-9_-]{32,256}"))
			throw new IOException("服务器访问密钥格式无效");
		String proxy = next.optString("proxy", "");
		if (!proxy.isEmpty() && !proxy.matches("http://(127\\.0\\.0\\.1|localhost):[0-9]{1,5}/?"))
			throw new IOException("代理格式应为 http://127.0.0.1:端口");
		// The cache holds its own reparsed copy, so later changes to the caller's object do not
		// leak in.
		persist("settings.enc", next); settings = new JSONObject(next.toString());
	}

	public synchronized JSONObject merge(JSONArray records) throws Exception { mergeCore(records); return state(); }

	public synchronized JSONArray replicate(JSONArray records) throws Exception {
		mergeCore(records);
		// Returns the cached records array itself after the merge, not a copy.
		return state.getJSONArray("records");
	}

	public synchronized void chatActivity(String id, boolean active) {
		if (active) activeChats.add(id); else activeChats.remove(id);
	}

	private static boolean inChat(JSONObject record, String id) {
		// A chat record belongs to a chat through its own id, and a message record through its
		// chatId.
		return record.optString(record.optString("type").equals("chat") ? "id" : "chatId").equals(id);
	}

	/**
	 * Builds a fingerprint of a chat from its (id, rev) pairs. Sorting by id makes it independent
	 * of record order, and the length prefix keeps boundaries unambiguous. For example, id "c1"
	 * with rev R adds the line "2:c1R".
	 */
	private static String chatHash(Collection<JSONObject> records) throws Exception {
		TreeMap<String, JSONObject> sorted = new TreeMap<>();
		for (JSONObject record : records) sorted.put(record.getString("id"), record);
		StringBuilder data = new StringBuilder();
		for (JSONObject record : sorted.values())
			data.append(record.getString("id").length()).append(':').append(record.getString("id"))
			.append(record.getString("rev")).append('\n');
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(data.toString().getBytes(StandardCharsets.UTF_8));
		StringBuilder out = new StringBuilder(); for (byte b : digest) out.append(String.format(Locale.ROOT, "%02x", b));
		return out.toString();
	}

	/**
	 * Handles a two-step replace of one chat. inspect-chat returns the chat's (id, rev) pairs and
	 * a hash. replace-chat then applies a full snapshot only if that hash still matches, so a
	 * change made in between is refused. A request with no control key returns null. Any other
	 * failure is returned in an "error" field instead of being thrown.
	 */
	public synchronized JSONObject control(JSONObject request) throws Exception {
		String control = request.optString("control", "");
		if (control.isEmpty()) return null;
		String chatId = request.optString("chatId", "");
		JSONObject answer = new JSONObject().put("control", control).put("chatId", chatId).put("records", new JSONArray());
		try {
			if (!control.equals("inspect-chat") && !control.equals("replace-chat")) throw new IOException("不支持的同步控制请求");
			if (chatId.isEmpty() || chatId.length() > 160) throw new IOException("对话标识无效");
			if (activeChats.contains(chatId)) throw new IOException("手机当前对话正在生成或有未保存回复，请先处理");
			JSONArray source = state.getJSONArray("records");
			List<JSONObject> current = new ArrayList<>();
			for (int i = 0; i < source.length(); i++) if (inChat(source.getJSONObject(i), chatId)) current.add(source.getJSONObject(i));
			String hash = chatHash(current);
			if (control.equals("inspect-chat")) {
				JSONArray known = new JSONArray();
				for (JSONObject record : current)
					known.put(new JSONArray().put(record.getString("id")).put(record.getString("rev")));
				return answer.put("known", known).put("expectedHash", hash);
			}
			if (!hash.equals(request.optString("expectedHash"))) throw new IOException("压缩期间手机当前对话已更新，请先同步后重试");
			JSONArray raw = request.getJSONArray("records");
			TreeMap<String, JSONObject> next = new TreeMap<>();
			// add keeps one entry per id, so a snapshot with repeated ids leaves the map smaller
			// than the input array.
			add(next, raw);
			if (raw.length() != next.size()) throw new IOException("替换快照包含重复标识");
			JSONObject title = next.get(chatId);
			if (title == null || !title.optString("type").equals("chat") || title.optBoolean("deleted"))
				throw new IOException("替换对话标题无效");
			// Revs start with 16 digits, so string comparison orders them numerically. With no
			// current records, max stays empty and any rev is later.
			String max = "";
			for (JSONObject record : current) {
				// Deleted records must come back as entries in the snapshot, for example flagged
				// deleted, not be left out.
				if (!next.containsKey(record.getString("id"))) throw new IOException("替换快照缺少删除标记");
				if (record.getString("rev").compareTo(max) > 0) max = record.getString("rev");
			}
			for (JSONObject record : next.values()) {
				if (!inChat(record, chatId)) throw new IOException("替换快照越过当前对话范围");
				if (record.getString("rev").compareTo(max) <= 0) throw new IOException("替换版本必须晚于手机当前对话");
			}
			JSONArray merged = new JSONArray();
			for (int i = 0; i < source.length(); i++) {
				JSONObject record = source.getJSONObject(i);
				if (!inChat(record, chatId)) {
					// Records of other chats are kept unchanged, but a snapshot id that one of
					// them already uses is rejected.
					if (next.containsKey(record.getString("id"))) throw new IOException("替换标识与其他对话冲突");
					merged.put(record);
				}
			}
			for (JSONObject record : next.values()) merged.put(record);
			if (merged.length() > 30000) throw new IOException("记录超过同步容量");
			JSONObject updated = new JSONObject().put("schema", 1)
					.put("deviceId", state.getString("deviceId")).put("records", merged);
			if (updated.toString().getBytes(StandardCharsets.UTF_8).length > 64 * 1024 * 1024)
				throw new IOException("聊天库超过 64 MiB");
			// Before records.enc is overwritten, the chat's old records go to a uniquely named
			// encrypted backup, so a bad replacement can be recovered.
			File backupDir = new File(context.getFilesDir(), "backups/manual-replacements");
			if (!backupDir.isDirectory() && !backupDir.mkdirs()) throw new IOException("无法创建手机备份目录");
			JSONArray old = new JSONArray();
			for (JSONObject record : current) old.put(record);
			persist("backups/manual-replacements/before-" + System.currentTimeMillis() + "-"
					+ UUID.randomUUID() + ".enc", new JSONObject()
					.put("schema", 1).put("deviceId", state.getString("deviceId")).put("records", old));
			persist("records.enc", updated);
			// The version is bumped as in mergeCore, so apply callers see the replacement as a
			// change.
			state = updated; version++;
			JSONArray out = new JSONArray();
			for (JSONObject record : next.values()) out.put(record);
			return answer.put("records", out).put("expectedHash", chatHash(next.values()));
		} catch (Exception error) {
			return answer.put("error", error.getMessage() == null ? "手机替换失败" : error.getMessage());
		}
	}

	private void mergeCore(JSONArray records) throws Exception {
		// An empty batch is a no-op, while null still reaches add, which throws.
		if (records != null && records.length() == 0) return;
		TreeMap<String, JSONObject> merged = new TreeMap<>();
		JSONArray existing = state.getJSONArray("records");
		for (int i = 0; i < existing.length(); i++) {
			JSONObject item = existing.getJSONObject(i);
			merged.put(item.getString("id"), item);
		}
		add(merged, records);
		// The file is rewritten only if an id was added or some rev changed. An identical batch
		// causes no write and no version bump.
		boolean changed = merged.size() != existing.length();
		if (!changed) for (int i = 0; i < existing.length() && !changed; i++) {
			JSONObject old = existing.getJSONObject(i);
			changed = !old.getString("rev").equals(merged.get(old.getString("id")).getString("rev"));
		}
		if (!changed) return;
		// Both limits are checked before persisting, so an oversize result leaves the stored and
		// cached state untouched.
		if (merged.size() > 30000) throw new IOException("记录超过同步容量，请先导出备份");
		// Records come out sorted by id because the TreeMap iterates in key order.
		JSONArray values = new JSONArray(); for (JSONObject item : merged.values()) values.put(item);
		JSONObject next = new JSONObject().put("schema", 1).put("deviceId", state.getString("deviceId")).put("records", values);
		if (next.toString().getBytes(StandardCharsets.UTF_8).length > 64 * 1024 * 1024) throw new IOException("聊天库超过 64 MiB，请导出备份后减少记录");
		persist("records.enc", next); state = next; version++;
	}

	/**
	 * Truncates to max UTF-16 chars; shorter strings are returned as they are.
	 */
	private static String cut(String value, int max) { return value.length() > max ? value.substring(0, max) : value; }

	/**
	 * Validates and rebuilds each incoming record from known fields only, with size caps, and
	 * inserts it when its rev is newer than the entry already there. A malformed record throws for
	 * the whole batch, though earlier records may already be in the map.
	 */
	private static void add(Map<String, JSONObject> merged, JSONArray records) throws Exception {
		if (records == null || records.length() > 30000) throw new IOException("同步记录格式无效");
		for (int i = 0; i < records.length(); i++) {
			JSONObject record = records.getJSONObject(i);
			String id = record.getString("id"), rev = record.getString("rev"), type = record.getString("type");
			if (id.length() > 160 || !rev.matches("[0-9]{16}:[a-f0-9-]{36}") || !Arrays.asList("chat", "message").contains(type))
				throw new IOException("同步记录格式无效");
			JSONObject existing = merged.get(id);
			// Equal revs keep the existing entry, so replaying the same record never rewrites it.
			if (existing != null && rev.compareTo(existing.getString("rev")) <= 0) continue;
			JSONObject accepted = new JSONObject().put("id", id).put("rev", rev).put("type", type).put("deleted", record.optBoolean("deleted", false));
			if (type.equals("chat")) {
				// A missing title defaults to the fixed new-chat text, cut to 300 chars.
				accepted.put("title", cut(record.optString("title", "新对话"), 300)).put("created", record.optLong("created", 0));
				JSONObject summary = cleanSummary(record.optJSONObject("contextSummary"));
				if (summary != null) accepted.put("contextSummary", summary);
			} else {
				String role = record.getString("role"), content = record.getString("content");
				if (!Arrays.asList("user", "assistant").contains(role) || content.length() > 2_000_000) throw new IOException("同步消息格式无效");
				JSONArray sources = new JSONArray(), inputs = record.optJSONArray("sources");
				if (inputs != null) for (int s = 0; s < Math.min(inputs.length(), 100); s++) {
					JSONObject source = inputs.optJSONObject(s);
					// Only http or https sources are kept, at most 100 of them.
					if (source != null && source.optString("url").matches("https?://.*"))
						sources.put(new JSONObject().put("title", cut(source.optString("title", source.optString("url")), 1000))
								.put("url", cut(source.optString("url"), 4000)));
				}
				accepted.put("chatId", record.getString("chatId")).put("role", role).put("content", content)
						.put("reasoning", cut(record.optString("reasoning", ""), 2_000_000))
						.put("created", record.optLong("created", 0)).put("sources", sources);
				if (record.optBoolean("interrupted")) accepted.put("interrupted", true);
			}
			for (String key : new String[] {"providerId", "model"}) if (record.has(key)) accepted.put(key, cut(record.optString(key), 160));
			if (type.equals("message")) {
				JSONArray images = new JSONArray(), inputs = record.optJSONArray("images");
				if (inputs != null) for (int image = 0; image < Math.min(4, inputs.length()); image++) {
					JSONObject input = inputs.optJSONObject(image); if (input == null) continue;
					String data = input.optString("dataUrl");
					// At most four images, each a base64 data URL of no more than 1,500,000 chars
					// in one of four image types. Other images are dropped without an error.
					if (data.length() <= 1_500_000 && data.matches("(?s)^data:image/(png|jpeg|gif|webp);base64,[A-Za-z0-9+/=\\r\\n]+$"))
						images.put(new JSONObject().put("id", cut(input.optString("id"), 160))
								.put("name", cut(input.optString("name"), 256)).put("mime", cut(input.optString("mime"), 80))
								.put("dataUrl", data));
				}
				accepted.put("images", images);
				JSONArray searches = new JSONArray(), input = record.optJSONArray("searches");
				// At most 100 search entries with up to 20 queries each; entries that are not
				// objects are skipped.
				if (input != null) for (int search = 0; search < Math.min(100, input.length()); search++) {
					JSONObject entry = input.optJSONObject(search);
					if (entry == null) continue;
					JSONArray queries = new JSONArray(), inputQueries = entry.optJSONArray("queries");
					if (inputQueries != null) for (int query = 0; query < Math.min(20, inputQueries.length()); query++)
						queries.put(cut(inputQueries.optString(query), 1024));
					searches.put(new JSONObject().put("id", cut(entry.optString("id"), 160)).put("kind", cut(entry.optString("kind"), 40))
							.put("status", cut(entry.optString("status"), 40)).put("url", cut(entry.optString("url"), 4000)).put("queries", queries));
				}
				accepted.put("searches", searches);
			}
			// Inside one batch, a later duplicate id replaces an earlier one only if its rev is
			// higher.
			if (existing == null || rev.compareTo(existing.getString("rev")) > 0) merged.put(id, accepted);
		}
	}

	/**
	 * Returns a cleaned copy of a context summary, or null so the chat is saved without one.
	 * Invalid summaries are dropped and never cause an error.
	 */
	private static JSONObject cleanSummary(JSONObject input) throws Exception {
		// text must really be a string, covered must be 0 to 30000, and prefixHash must be 1 to 8
		// lowercase hex characters.
		if (input == null || !(input.opt("text") instanceof String) || input.optString("text").length() > 1_000_000
				|| input.optInt("covered", -1) < 0 || input.optInt("covered") > 30000
				|| !input.optString("prefixHash").matches("[a-f0-9]{1,8}")) return null;
		JSONObject partial = input.optJSONObject("partial");
		// A partial key that is present must hold a valid object with an id, a rev in record
		// format and an offset of 1 to 2,000,000; otherwise the whole summary is dropped.
		if (input.has("partial") && (partial == null || !partial.has("id") || partial.optString("id").length() > 160
				|| !partial.optString("rev").matches("[0-9]{16}:[a-f0-9-]{36}")
				|| partial.optInt("offset") <= 0 || partial.optInt("offset") > 2_000_000)) return null;
		// A summary that covers no messages and has no partial part carries nothing and is
		// dropped.
		if (input.optInt("covered") == 0 && partial == null) return null;
		// manual defaults to false, and only the checked fields are copied to the output.
		JSONObject output = new JSONObject().put("manual", input.optBoolean("manual", false)).put("text", input.getString("text"))
				.put("covered", input.getInt("covered")).put("prefixHash", input.getString("prefixHash"));
		if (partial != null) output.put("partial", new JSONObject()
				.put("id", partial.getString("id")).put("rev", partial.getString("rev")).put("offset", partial.getInt("offset")));
		return output;
	}
}
