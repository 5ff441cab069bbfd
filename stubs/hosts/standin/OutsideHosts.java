/*
 * Stand-in for the fixed outside hosts that the app reaches through the settings' proxy: an HTTP
 * proxy on 127.0.0.1:PORT that answers CONNECT with TLS, under one certificate made at start that
 * names the hosts it serves (okhttp's mockwebserver does the proxying, TLS and websockets).
 * - chat.deepseek.com GET /api/v0/share/content?share_id=ID: the shared chat made from ID, for the
 *   ids given at start; any other id gets 404.
 * - api.deepseek.com POST /chat/completions and /v1/tools/asr: handed on to a ProviderServer.
 * - api.msedgeservices.com /tts/cognitiveservices/websocket/v1: a websocket that reads the two
 *   text frames and answers the SSML's text as audio frames, then a Path:turn.end frame.
 * - images.example.com: a PNG made at run time for a path ending in .png, a page for .html.
 * Anything else gets 404; a CONNECT to another host is refused.
 * Start: mvn -q exec:java -Dexec.classpathScope=test -Dexec.mainClass=standin.OutsideHosts -Dexec.args="PORT KEY MODEL [SHARE_ID...]"
 * (the certificate goes to target/hosts-trust.p12, password "hosts", for the client to trust).
 */
package standin;

import java.awt.image.BufferedImage;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONObject;

public final class OutsideHosts extends Dispatcher implements AutoCloseable {
  public static final String TRUST_STORE = "target/hosts-trust.p12";
  private static final List<String> HOSTS = List.of("chat.deepseek.com", "api.deepseek.com", "api.msedgeservices.com", "images.example.com");

  public final HeldCertificate certificate;
  private final MockWebServer server = new MockWebServer();
  private final OkHttpClient client = new OkHttpClient();
  private final ProviderServer provider;
  private final Set<String> shares;

  public OutsideHosts(int port, String key, String model, String... shares) throws Exception {
    HeldCertificate.Builder builder = new HeldCertificate.Builder();
    for (String host : HOSTS) builder.addSubjectAlternativeName(host);
    certificate = builder.build();
    provider = new ProviderServer(0, key, model, 100000);
    this.shares = Set.of(shares);
    server.setDispatcher(this);
    server.setProtocolNegotiationEnabled(false);
    server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), true);
    server.start(InetAddress.getLoopbackAddress(), port);
    KeyStore trust = KeyStore.getInstance("PKCS12");
    trust.load(null, null);
    trust.setCertificateEntry("hosts", certificate.certificate());
    Files.createDirectories(Path.of("target"));
    try (FileOutputStream out = new FileOutputStream(TRUST_STORE)) { trust.store(out, "hosts".toCharArray()); }
  }

  public String proxy() { return "http://127.0.0.1:" + server.getPort(); }

  /** Every connection turns to TLS once its CONNECT is answered. */
  @Override public MockResponse peek() { return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END); }

  @Override public MockResponse dispatch(RecordedRequest request) {
    try {
      if (request.getHandshake() == null) {
        String[] line = request.getRequestLine().split("[ :]");
        if (line[0].equals("CONNECT") && HOSTS.contains(line[1])) return new MockResponse();
        return new MockResponse().setResponseCode(403).setSocketPolicy(SocketPolicy.DISCONNECT_AT_END);
      }
      String host = request.getHeader("Host"), path = request.getRequestUrl().encodedPath();
      switch (host + path) {
        case "chat.deepseek.com/api/v0/share/content": return share(request.getRequestUrl().queryParameter("share_id"));
        case "api.deepseek.com/chat/completions": return handOn(request, "/chat/completions");
        case "api.deepseek.com/v1/tools/asr": return handOn(request, "/tools/asr");
        case "api.msedgeservices.com/tts/cognitiveservices/websocket/v1": return new MockResponse().withWebSocketUpgrade(new Speech());
        default:
      }
      if (host.equals("images.example.com") && path.endsWith(".png")) return png(path);
      if (host.equals("images.example.com") && path.endsWith(".html"))
        return new MockResponse().setHeader("Content-Type", "text/html; charset=utf-8").setBody("<html><body><img src=\"" + path.replace(".html", ".png") + "\"></body></html>");
      return new MockResponse().setResponseCode(404);
    } catch (Exception e) {
      return new MockResponse().setResponseCode(500).setBody(String.valueOf(e.getMessage()));
    }
  }

  /** The shared chat made from its id: the id as the question, reversed as the answer. */
  private MockResponse share(String id) throws Exception {
    if (id == null || !shares.contains(id)) return new MockResponse().setResponseCode(404);
    JSONArray messages = new JSONArray().put(new JSONObject().put("role", "user").put("content", id))
        .put(new JSONObject().put("role", "assistant").put("content", new StringBuilder(id).reverse().toString()));
    return new MockResponse().setHeader("Content-Type", "application/json")
        .setBody(new JSONObject().put("shareId", id).put("title", "Shared " + id).put("messages", messages).toString());
  }

  private MockResponse handOn(RecordedRequest request, String path) throws IOException {
    Request.Builder out = new Request.Builder().url(provider.baseUrl() + path)
        .post(RequestBody.create(request.getBody().readByteArray(), MediaType.parse(request.getHeader("Content-Type"))));
    for (String name : new String[] {"Authorization", "Accept"}) if (request.getHeader(name) != null) out.header(name, request.getHeader(name));
    try (Response response = client.newCall(out.build()).execute()) {
      return new MockResponse().setResponseCode(response.code()).setHeader("Content-Type", response.header("Content-Type", "application/json"))
          .setBody(new Buffer().write(response.body().bytes()));
    }
  }

  /** A small image of one colour, made from its path. */
  private static MockResponse png(String path) throws IOException {
    BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
    for (int x = 0; x < 16; x++) for (int y = 0; y < 16; y++) image.setRGB(x, y, path.hashCode() & 0xffffff);
    Buffer body = new Buffer();
    ImageIO.write(image, "png", body.outputStream());
    return new MockResponse().setHeader("Content-Type", "image/png").setBody(body);
  }

  /** After the config and SSML frames, each word of the SSML's text comes back as one audio frame. */
  private static final class Speech extends WebSocketListener {
    private final List<String> frames = new ArrayList<>();

    @Override public void onMessage(WebSocket socket, String text) {
      frames.add(text);
      if (frames.size() != 2) return;
      String words = text.substring(text.indexOf("\r\n\r\n") + 4).replaceAll("<[^>]*>", " ").trim();
      if (!text.contains("Path:ssml") || words.isEmpty()) { socket.close(1007, "SSML expected"); return; }
      Buffer head = new Buffer().writeUtf8("Content-Type:audio/mpeg\r\nPath:audio\r\n");
      for (String word : words.split("\\s+"))
        socket.send(new Buffer().writeShort((int) head.size()).write(head.snapshot()).writeUtf8(word).readByteString());
      socket.send("Path:turn.end\r\n\r\n{}");
    }
  }

  @Override public void close() throws IOException { server.shutdown(); provider.close(); client.dispatcher().executorService().shutdown(); }

  public static void main(String[] args) throws Exception {
    OutsideHosts hosts = new OutsideHosts(Integer.parseInt(args[0]), args[1], args[2], Arrays.copyOfRange(args, 3, args.length));
    System.out.println("outside hosts stand-in at " + hosts.proxy() + " (certificate in " + TRUST_STORE + ", password hosts)");
    Thread.currentThread().join();
  }
}
