/*
 * Stand-in for the sync relay server on this machine, written from RelayAgent's protocol. It
 * serves wss://127.0.0.1:PORT/relay over TLS with a certificate made for the run. A member sends
 * {"type":"join","role":...,"room":...} and gets {"type":"joined","id":...,"peers":[...]}; the
 * others in the room get {"type":"peer","id":...,"role":...}. A {"type":"data",...} frame goes to
 * the member named by "to", or to every other member of the room, with "from" set to the sender.
 * With an access key, a connection without "Authorization: Bearer KEY" is refused with 401.
 * Start: mvn -q exec:java -Dexec.classpathScope=test -Dexec.mainClass=standin.RelayServer -Dexec.args="PORT [KEY]"
 * (the certificate's PEM goes to target/relay-cert.pem for the client to trust).
 */
package standin;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshakeBuilder;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONObject;

public final class RelayServer extends WebSocketServer {
  /** A joined connection: its id, role and room. */
  private record Member(String id, String role, String room) {}

  public final HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1").addSubjectAlternativeName("localhost").build();
  private final String accessKey;
  private final Map<WebSocket, Member> members = new ConcurrentHashMap<>();

  public RelayServer(int port, String accessKey) {
    super(new InetSocketAddress("127.0.0.1", port));
    this.accessKey = accessKey;
    setReuseAddr(true);
    setWebSocketFactory(new DefaultSSLWebSocketServerFactory(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslContext()));
  }

  @Override public ServerHandshakeBuilder onWebsocketHandshakeReceivedAsServer(WebSocket conn, Draft draft, ClientHandshake request) throws InvalidDataException {
    if (!request.getResourceDescriptor().equals("/relay")) throw new InvalidDataException(404, "no such path");
    if (!accessKey.isEmpty() && !("Bearer " + accessKey).equals(request.getFieldValue("Authorization"))) throw new InvalidDataException(401, "access key refused");
    return super.onWebsocketHandshakeReceivedAsServer(conn, draft, request);
  }

  @Override public void onOpen(WebSocket conn, ClientHandshake handshake) {}

  @Override public void onClose(WebSocket conn, int code, String reason, boolean remote) { members.remove(conn); }

  @Override public void onError(WebSocket conn, Exception ex) {}

  @Override public void onStart() {}

  @Override public void onMessage(WebSocket conn, String text) {
    try {
      JSONObject message = new JSONObject(text);
      Member self = members.get(conn);
      if (message.optString("type").equals("join") && self == null) {
        Member member = new Member(UUID.randomUUID().toString(), message.optString("role"), message.getString("room"));
        JSONArray peers = new JSONArray();
        for (Map.Entry<WebSocket, Member> other : members.entrySet()) {
          if (!other.getValue().room().equals(member.room())) continue;
          peers.put(new JSONObject().put("id", other.getValue().id()).put("role", other.getValue().role()));
          other.getKey().send(new JSONObject().put("type", "peer").put("id", member.id()).put("role", member.role()).toString());
        }
        members.put(conn, member);
        conn.send(new JSONObject().put("type", "joined").put("id", member.id()).put("peers", peers).toString());
      } else if (message.optString("type").equals("data") && self != null) {
        String to = message.optString("to", "");
        message.remove("to");
        message.put("from", self.id());
        for (Map.Entry<WebSocket, Member> other : members.entrySet())
          if (other.getKey() != conn && other.getValue().room().equals(self.room()) && (to.isEmpty() || to.equals(other.getValue().id())))
            other.getKey().send(message.toString());
      } else {
        conn.send(new JSONObject().put("type", "error").put("message", "join a room first").toString());
      }
    } catch (Exception e) {
      conn.close(1008, "invalid frame");
    }
  }

  public static void main(String[] args) throws Exception {
    RelayServer server = new RelayServer(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "");
    Files.createDirectories(Path.of("target"));
    Files.writeString(Path.of("target/relay-cert.pem"), server.certificate.certificatePem());
    server.start();
    System.out.println("relay stand-in at https://127.0.0.1:" + args[0] + " (certificate in target/relay-cert.pem)");
  }
}
