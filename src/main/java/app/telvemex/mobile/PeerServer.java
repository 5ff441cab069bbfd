/*
 * Runs a small hand-rolled HTTP/1.1 endpoint that accepts only POST /sync. Each connection goes to
 * a bounded worker pool, which reads the headers and a fixed-length body, then opens the body with
 * SyncCrypto and the shared secret. Stale or repeated request ids are rejected. The Repository
 * then either answers a control request or merges the incoming records. The reply is sealed and
 * holds only records whose revision differs from the caller's inventory. listen blocks until close
 * flips the flag and closes the listening socket, and any failure simply drops the connection.
 */
package app.telvemex.mobile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PeerServer implements AutoCloseable {
    /**
     * A non-null control result replaces the merge entirely; the default null means every request
     * is merged.
     */
    public interface Repository {
        JSONArray merge(JSONArray records) throws Exception;

        default JSONObject control(JSONObject request) throws Exception {
            return null;
        }
    }
    private final ServerSocket server;
    private final String secret;
    private final Repository repository;
    private final Runnable onSynced;
    private volatile boolean closed = false;
    /**
     * Maps each accepted request id to its sealed time in millis, kept until that time leaves the
     * five-minute window, shared by all workers.
     */
    private final ConcurrentHashMap<String, Long> seen = new ConcurrentHashMap<>();

    /**
     * Two core threads, up to four, and a queue of four. Once four requests are running and four
     * are waiting, execute throws and listen closes the socket.
     */
    private final ExecutorService workers = new ThreadPoolExecutor(2, 4, 30, TimeUnit.SECONDS, new ArrayBlockingQueue<>(4), new ThreadPoolExecutor.AbortPolicy());

    public PeerServer(int port, String secret, Repository repository, Runnable onSynced) throws Exception {
        this.secret = secret;
        this.repository = repository;
        this.onSynced = onSynced;
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName("::"), port), 8);
    }

    public void listen() throws Exception {
        while (!closed) {
            Socket socket = server.accept();
            // A 12-second read timeout keeps a silent client from holding a worker indefinitely.
            socket.setSoTimeout(12000);
            try { workers.execute(() -> handle(socket)); }
            catch (Exception ignored) { socket.close(); }
        }
    }

    /**
     * Reads one byte at a time so nothing past the header line is buffered away before the
     * exact-length body read. CR is dropped, LF ends the line, and more than 4096 bytes throws.
     */
    private static String line(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int current;
        while ((current = in.read()) != -1) {
            if (current == '\n') break;
            if (current != '\r') out.write(current);
            if (out.size() > 4096) throw new IOException("header too long");
        }
        // Null comes back only when the stream ends before any byte; "abc" followed by end of
        // stream returns "abc".
        return current == -1 && out.size() == 0 ? null : out.toString("US-ASCII");
    }

    private void handle(Socket socket) {
        try (socket) {
            InputStream in = socket.getInputStream();
            if (!"POST /sync HTTP/1.1".equals(line(in))) throw new IOException("invalid route");
            int length = -1, count = 0;
            String header;
            while ((header = line(in)) != null && !header.isEmpty()) {
                if (++count > 40) throw new IOException("headers");
                String lower = header.toLowerCase(Locale.ROOT);
                if (lower.startsWith("content-length:")) {
                    if (length != -1) throw new IOException("duplicate length");
                    // 15 is the length of "content-length:". A non-numeric value makes parseInt
                    // throw, which closes the connection.
                    length = Integer.parseInt(header.substring(15).trim());
                }
                if (lower.startsWith("transfer-encoding:")) throw new IOException("chunked not supported");
            }
            // A missing header leaves -1 and is rejected; the upper bound is 96 MiB (96 × 1024 ×
            // 1024).
            if (length <= 0 || length > 100663296) throw new IOException("body size");
            // The body grows as bytes arrive, so a declared length allocates nothing up front.
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] chunk = new byte[65536];
            int read = 0;
            while (read < length) {
                // read may return fewer bytes than asked, so the loop continues until the body is
                // full or the stream ends.
                int part = in.read(chunk, 0, Math.min(chunk.length, length - read));
                if (part <= 0) break;
                body.write(chunk, 0, part);
                read += part;
            }
            if (read != length) throw new IOException("truncated");
            JSONObject request = SyncCrypto.open(new JSONObject(body.toString("UTF-8")), secret);
            long now = System.currentTimeMillis();
            String requestId = request.getString("id");
            for (Map.Entry<String, Long> old : seen.entrySet()) if (now - old.getValue() > 5 * 60000L) seen.remove(old.getKey(), old.getValue());
            // The order matters: putIfAbsent records the id only after the kind, length and
            // clock-skew tests pass. The size cap is checked after that insertion.
            if (!request.optString("kind").equals("request") || requestId.length() > 80 || Math.abs(now - request.getLong("at")) > 5 * 60000L
                    || seen.putIfAbsent(requestId, request.getLong("at")) != null || seen.size() > 10000) throw new IOException("expired or repeated request");
            JSONObject control = repository.control(request);
            JSONArray remote = control == null ? repository.merge(request.getJSONArray("records")) : new JSONArray();
            JSONArray known = request.optJSONArray("known");
            // known holds [id, rev] pairs. With known [["a","2"]] and merged records a@2 and b@1,
            // only b@1 is returned. An id missing from known compares against null and is always
            // included.
            if (control == null && known != null) {
                if (known.length() > 30000) throw new IOException("inventory too large");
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
            // The reply echoes the request id and carries the current time, then is sealed with
            // the same secret.
            byte[] output = SyncCrypto.seal(payload.put("kind", "response").put("id", requestId).put("at", System.currentTimeMillis()), secret).toString().getBytes(StandardCharsets.UTF_8);
            OutputStream out = socket.getOutputStream();
            out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nCache-Control: no-store\r\nConnection: close\r\nContent-Length: "
                + output.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.write(output);
            out.flush();
            // Runs only after the whole response has been written and flushed.
            onSynced.run();
        } catch (Exception ignored) {
            // A rejected request is answered only by closing the connection.
        }
    }

    @Override
    public void close() {
        // The flag is set before closing the socket so the accept failure ends the loop.
        // shutdownNow interrupts any busy workers.
        closed = true;
        try { server.close(); } catch (Exception ignored) {}
        workers.shutdownNow();
    }
}
