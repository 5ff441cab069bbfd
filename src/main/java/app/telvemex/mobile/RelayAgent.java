/*
 * Keeps a WebSocket to a relay server and joins, as role "phone", a room whose name is derived
 * from the pairing key by HMAC. Encrypted sync requests arrive in chunks, are reassembled per
 * sender and id, and run one at a time on the io thread. Each goes through the same checks, merge
 * and revision delta as the direct server. The sealed reply goes back in chunks of at most 48000
 * characters. start schedules the first connect on the retry thread, and every drop of the current
 * socket schedules another after 3 seconds until close. Status reports the online state and a
 * message, empty when all is well.
 */
package app.telvemex.mobile;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RelayAgent implements AutoCloseable {
    public interface Repository { JSONArray merge(JSONArray records) throws Exception; default JSONObject control(JSONObject request) throws Exception { return null; } }
    public interface Status { void update(boolean online, String message); }

    /**
     * A request being reassembled. at is its creation time, so it expires after three minutes even
     * while chunks are still arriving.
     */
    private static class Partial {
        String from;
        String id;
        StringBuilder data = new StringBuilder();
        long at = System.currentTimeMillis();
    }

    private final JSONObject settings;
    private final String secret;
    private final String url;
    private final Repository repository;
    private final Status status;
    private final Runnable synced;
    private final OkHttpClient client;
    private final ScheduledExecutorService retry = Executors.newSingleThreadScheduledExecutor();
    /**
     * One worker with room for two waiting requests. seen is touched only on this thread, so it
     * needs no locking.
     */
    private final ExecutorService io = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new ArrayBlockingQueue<>(2), new ThreadPoolExecutor.AbortPolicy());
    /**
     * Keyed by sender plus id and guarded by synchronizing on itself, because socket callbacks,
     * disconnects and close all touch it.
     */
    private final Map<String, Partial> pending = new HashMap<>();
    private final Map<String, Long> seen = new HashMap<>();
    /**
     * Identifies the live connection; callbacks carrying any other WebSocket are ignored.
     */
    private volatile WebSocket socket;
    private volatile boolean closed = false;

    public RelayAgent(JSONObject settings, Repository repository, Status status, Runnable synced) throws Exception {
        this.settings = settings; this.secret = settings.getString("syncKey");
        this.url = baseUrl(settings.optString("relayUrl", "")).replaceFirst("^https", "wss") + "/relay";
        this.repository = repository; this.status = status; this.synced = synced;
        // A read timeout of 0 disables it for this long-lived socket, and pings every 20 seconds
        // keep it checked.
        OkHttpClient.Builder builder = new OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).readTimeout(0, TimeUnit.SECONDS).pingInterval(20, TimeUnit.SECONDS);
        String proxy = settings.optString("proxy");
        // The proxy URI needs an explicit port, because getPort returns -1 without one and
        // InetSocketAddress rejects that.
        if (!proxy.isEmpty()) { URI uri = new URI(proxy); builder.proxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(uri.getHost(), uri.getPort()))); }
        this.client = builder.build();
    }

    /**
     * The key must be 64 lowercase hex digits. They are decoded pairwise into 32 bytes, so "0a"
     * becomes 10, and used as an HmacSHA256 key over a fixed label. The 32-byte MAC is returned as
     * 64 hex digits, so the key itself never goes to the relay.
     */
    public static String roomId(String key) throws Exception {
        if (!key.matches("[a-f0-9]{64}")) throw new IOException("配对密钥无效");
        byte[] bytes = new byte[32]; for (int i = 0; i < bytes.length; i += 1) bytes[i] = (byte) Integer.parseInt(key.substring(2 * i, 2 * i + 2), 16);
        Mac mac = Mac.getInstance("HmacSHA256"); mac.init(new SecretKeySpec(bytes, "HmacSHA256"));
        StringBuilder out = new StringBuilder();
        for (byte value : mac.doFinal("TelveMex relay channel v1".getBytes(StandardCharsets.UTF_8))) out.append(String.format(Locale.ROOT, "%02x", value));
        return out.toString();
    }

    public static String baseUrl(String raw) throws Exception {
        URI uri = new URI(raw);
        // The raw accessors are used so that encoded user info, queries or fragments are also
        // rejected.
        if (!"https".equals(uri.getScheme()) || uri.getHost() == null || uri.getRawUserInfo() != null || uri.getRawQuery() != null || uri.getRawFragment() != null)
            throw new IOException("转发服务地址必须是 HTTPS");
        return raw.replaceAll("/+$", "");
    }

    public void start() { retry.execute(this::connect); }

    private void connect() {
        if (closed) return;
        Request.Builder request = new Request.Builder().url(url);
        String key = settings.optString("relayAccessKey", "");
        if (!key.isEmpty()) request.header("Authorization", "Bearer " + key);
        socket = client.newWebSocket(request.build(), new WebSocketListener() {
            @Override public void onOpen(WebSocket current, Response response) {
                try {
                    // A close that happened while the handshake was in flight cancels the new
                    // socket instead of joining.
                    if (closed) { current.cancel(); return; }
                    current.send(new JSONObject().put("type", "join").put("role", "phone").put("room", roomId(secret)).toString());
                }
                catch (Exception ignored) { current.cancel(); }
            }

            @Override public void onMessage(WebSocket current, String text) {
                if (closed || current != socket) return;
                try {
                    JSONObject message = new JSONObject(text);
                    if (message.optString("type").equals("joined")) { status.update(true, ""); return; }
                    if (!message.optString("type").equals("data")) return;
                    String from = message.getString("from"), id = message.getString("id"), data = message.getString("data");
                    // from and id must be 36 characters of hex and hyphens. Each chunk is capped
                    // at 48000 characters, the same size handle sends.
                    if (!from.matches("[a-f0-9-]{36}") || !id.matches("[a-f0-9-]{36}") || data.length() > 48000) throw new IOException();
                    String key = from + id;
                    long now = System.currentTimeMillis();
                    synchronized (pending) {
                        // Drops partials older than 180000 ms (three minutes) before taking in the
                        // new chunk.
                        for (Iterator<Map.Entry<String, Partial>> old = pending.entrySet().iterator(); old.hasNext();)
                            if (now - old.next().getValue().at > 180000) old.remove();
                        Partial partial = pending.get(key);
                        if (partial == null) {
                            // At most four requests may be incomplete at once.
                            if (pending.size() >= 4) throw new IOException();
                            partial = new Partial();
                            partial.from = from;
                            partial.id = id;
                            pending.put(key, partial);
                        }
                        partial.data.append(data);
                        // The total is capped at 100663296 characters, the same figure as the
                        // direct server's byte limit.
                        if (partial.data.length() > 100663296) { pending.remove(key); throw new IOException(); }
                        if (message.getBoolean("end")) {
                            pending.remove(key);
                            Partial complete = partial;
                            // The entry is removed before handing off, so a later chunk with the
                            // same key starts a fresh request. A full io queue throws and is
                            // reported below.
                            io.execute(() -> handle(current, complete));
                        }
                    }
                } catch (Exception ignored) {
                    // Covers malformed frames, failed limits and a full queue; the agent stays
                    // online.
                    status.update(true, "收到无效的加密同步请求，已拒绝");
                }
            }

            @Override public void onFailure(WebSocket current, Throwable error, Response response) {
                // A 401 handshake response gets its own message; every other failure reports a
                // drop.
                disconnected(current, response != null && response.code() == 401 ? "服务器访问密钥无效或未填写，请更新两端同步设置" : "转发连接断开，正在自动重连");
            }

            @Override public void onClosed(WebSocket current, int code, String reason) { disconnected(current); }
            @Override public void onClosing(WebSocket current, int code, String reason) { current.close(code, reason); }
        });
    }

    private void disconnected(WebSocket current) { disconnected(current, "转发连接断开，正在自动重连"); }
    /**
     * Only the current socket's end counts. It clears partial requests, reports offline and
     * schedules a reconnect in 3 seconds. After close, the shut-down executor rejects the schedule
     * and the rejection is ignored.
     */
    private void disconnected(WebSocket current, String message) {
        if (closed || current != socket) return;
        synchronized (pending) { pending.clear(); }
        status.update(false, message);
        try { retry.schedule(this::connect, 3, TimeUnit.SECONDS); } catch (RejectedExecutionException ignored) {}
    }

    private void handle(WebSocket current, Partial partial) {
        try {
            JSONObject request = SyncCrypto.open(new JSONObject(partial.data.toString()), secret);
            long now = System.currentTimeMillis();
            for (Iterator<Map.Entry<String, Long>> old = seen.entrySet().iterator(); old.hasNext();) if (now - old.next().getValue() > 5 * 60000L) old.remove();
            // Unlike the direct server, the sealed id must also match the frame id, and the id is
            // recorded in seen only after every check passes.
            if (!request.optString("kind").equals("request") || !partial.id.equals(request.optString("id")) || Math.abs(now - request.getLong("at")) > 5 * 60000L || seen.containsKey(partial.id) || seen.size() >= 10000) throw new IOException();
            seen.put(partial.id, request.getLong("at"));
            JSONObject control = repository.control(request);
            JSONArray remote = control == null ? repository.merge(request.getJSONArray("records")) : new JSONArray();
            JSONArray known = request.optJSONArray("known");
            if (control == null && known != null) {
                if (known.length() > 30000) throw new IOException();
                Map<String, String> revisions = new HashMap<>();
                for (int i = 0; i < known.length(); i += 1) {
                    JSONArray pair = known.getJSONArray(i);
                    revisions.put(pair.getString(0), pair.getString(1));
                }
                JSONArray delta = new JSONArray();
                for (int i = 0; i < remote.length(); i += 1) {
                    JSONObject record = remote.getJSONObject(i);
                    if (!record.getString("rev").equals(revisions.get(record.getString("id")))) delta.put(record);
                }
                remote = delta;
            }
            JSONObject payload = control == null ? new JSONObject().put("records", remote) : control;
            String encoded = SyncCrypto.seal(payload.put("kind", "response").put("id", partial.id).put("at", System.currentTimeMillis()), secret).toString();
            for (int offset = 0; offset < encoded.length();) {
                while (!closed && current == socket && current.queueSize() > 512 * 1024) Thread.sleep(10);
                if (closed || current != socket) return;
                JSONObject frame = new JSONObject().put("type", "data").put("to", partial.from).put("id", partial.id);
                // A 100000-character reply goes out as 48000, 48000 and 4000, with end true only
                // on the last chunk.
                int end = Math.min(offset + 48000, encoded.length());
                // A false from send means the socket is no longer accepting data, so the reply is
                // abandoned and synced is not run.
                if (!current.send(frame.put("data", encoded.substring(offset, end)).put("end", end >= encoded.length()).toString())) return;
                offset = end;
            }
            synced.run();
            status.update(true, "");
        } catch (Exception ignored) {
            status.update(true, "同步请求校验或保存失败，请检查配对密钥与手机存储");
        }
    }

    @Override public void close() {
        // The flag is set first so callbacks and the chunk loop in handle stop. The OkHttp
        // dispatcher and connection pool are then shut down.
        closed = true;
        if (socket != null) socket.cancel();
        retry.shutdownNow();
        io.shutdownNow();
        client.dispatcher().executorService().shutdown();
        client.connectionPool().evictAll();
        synchronized (pending) { pending.clear(); }
    }
}
