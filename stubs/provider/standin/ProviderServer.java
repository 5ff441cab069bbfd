/*
 * Stand-in for an OpenAI-style model provider on this machine, for the chat and speech jobs.
 * POST {base}/chat/completions checks the bearer key and the model, refuses messages longer than
 * the context limit with a context-length error, and answers each request with its last message
 * reversed, whole or, with "stream": true, as Server-Sent Events ending in [DONE].
 * POST {base}/audio/transcriptions answers the uploaded file's bytes read as UTF-8 text;
 * POST {base}/tools/asr does the same without asking for a model field.
 * Start: mvn -q exec:java -Dexec.classpathScope=test -Dexec.mainClass=standin.ProviderServer -Dexec.args="PORT KEY MODEL"
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ProviderServer implements AutoCloseable {
  private final HttpServer server;
  private final String key, model;
  private final int contextLimit;

  public ProviderServer(int port, String key, String model, int contextLimit) throws IOException {
    this.key = key; this.model = model; this.contextLimit = contextLimit;
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16);
    server.setExecutor(Executors.newCachedThreadPool());
    server.createContext("/v1/chat/completions", exchange -> { try { chat(exchange); } finally { exchange.close(); } });
    server.createContext("/v1/audio/transcriptions", exchange -> { try { transcribe(exchange, true); } finally { exchange.close(); } });
    server.createContext("/v1/tools/asr", exchange -> { try { transcribe(exchange, false); } finally { exchange.close(); } });
    server.start();
  }

  public String baseUrl() { return "http://127.0.0.1:" + server.getAddress().getPort() + "/v1"; }

  private boolean refused(HttpExchange exchange) throws IOException {
    if (!exchange.getRequestMethod().equals("POST")) { send(exchange, 405, error("method not allowed", "invalid_request_error")); return true; }
    if (!("Bearer " + key).equals(exchange.getRequestHeaders().getFirst("Authorization"))) { send(exchange, 401, error("Incorrect API key provided", "invalid_api_key")); return true; }
    return false;
  }

  private void chat(HttpExchange exchange) throws IOException {
    try {
      if (refused(exchange)) return;
      JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      if (!model.equals(body.optString("model"))) { send(exchange, 404, error("The model `" + body.optString("model") + "` does not exist", "model_not_found")); return; }
      JSONArray messages = body.getJSONArray("messages");
      int length = 0;
      // Length is counted in characters of each message's content, where a real provider counts
      // tokens, so both the limit and the numbers in the error are characters.
      for (int i = 0; i < messages.length(); i++) length += messages.getJSONObject(i).optString("content").length();
      if (length > contextLimit) { send(exchange, 400, error("This model's maximum context length is " + contextLimit + " characters, but the messages have " + length + ".", "context_length_exceeded")); return; }
      String answer = new StringBuilder(messages.getJSONObject(messages.length() - 1).optString("content")).reverse().toString();
      if (!body.optBoolean("stream")) {
        // The reply carries only object, model and choices. The id, created and usage fields of an
        // OpenAI chat completion are absent.
        send(exchange, 200, new JSONObject().put("object", "chat.completion").put("model", model).put("choices", new JSONArray()
            .put(new JSONObject().put("index", 0).put("finish_reason", "stop").put("message", new JSONObject().put("role", "assistant").put("content", answer)))));
        return;
      }
      exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
      exchange.sendResponseHeaders(200, 0);
      OutputStream out = exchange.getResponseBody();
      // One event a character, a little apart, as a model produces its tokens.
      for (int i = 0; i < answer.length(); i++) {
        // Chunks have no id or created field, and no final chunk carries a finish_reason. OpenAI's
        // stream ends its choice with a finish_reason before [DONE].
        JSONObject delta = new JSONObject().put("object", "chat.completion.chunk").put("model", model).put("choices", new JSONArray()
            .put(new JSONObject().put("index", 0).put("delta", new JSONObject().put("content", answer.substring(i, i + 1)))));
        out.write(("data: " + delta + "\n\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
        Thread.sleep(20);
      }
      out.write("data: [DONE]\n\n".getBytes(StandardCharsets.UTF_8));
    } catch (IOException | InterruptedException e) {
      // The client went away mid-stream.
    } catch (Exception e) {
      send(exchange, 400, error(String.valueOf(e.getMessage()), "invalid_request_error"));
    }
  }

  private void transcribe(HttpExchange exchange, boolean modelNeeded) throws IOException {
    try {
      if (refused(exchange)) return;
      String type = exchange.getRequestHeaders().getFirst("Content-Type");
      if (type == null || !type.startsWith("multipart/form-data; boundary=")) { send(exchange, 400, error("multipart/form-data expected", "invalid_request_error")); return; }
      // ISO-8859-1 keeps each byte as one char, so the file's bytes survive the split.
      String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
      String file = null, model = null;
      for (String part : body.split("--" + type.substring(type.indexOf('=') + 1))) {
        int start = part.indexOf("\r\n\r\n");
        if (start < 0) continue;
        String value = part.substring(start + 4, part.length() - 2);
        if (part.contains("name=\"file\"")) file = value;
        if (part.contains("name=\"model\"")) model = value;
      }
      if (file == null || modelNeeded && model == null) { send(exchange, 400, error(modelNeeded ? "file and model are required" : "file is required", "invalid_request_error")); return; }
      send(exchange, 200, new JSONObject().put("text", new String(file.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8)));
    } catch (Exception e) {
      send(exchange, 400, error(String.valueOf(e.getMessage()), "invalid_request_error"));
    }
  }

  private static JSONObject error(String message, String code) {
    // Error bodies have only message and code, without the type and param fields that an OpenAI
    // error object carries.
    try { return new JSONObject().put("error", new JSONObject().put("message", message).put("code", code)); } catch (Exception e) { throw new IllegalStateException(e); }
  }

  private static void send(HttpExchange exchange, int code, JSONObject body) throws IOException {
    byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(code, bytes.length);
    exchange.getResponseBody().write(bytes);
  }

  @Override public void close() { server.stop(0); }

  public static void main(String[] args) throws Exception {
    ProviderServer server = new ProviderServer(Integer.parseInt(args[0]), args[1], args[2], args.length > 3 ? Integer.parseInt(args[3]) : 100000);
    System.out.println("provider stand-in at " + server.baseUrl());
    Thread.currentThread().join();
  }
}
