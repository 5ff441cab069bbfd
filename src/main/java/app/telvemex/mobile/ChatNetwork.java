/*
 * Runs one HTTP call per caller-supplied id: either a chat completion POST to a resolved provider
 * or a GET of a shared conversation. It returns the whole body, streams text to a Sink, or reports
 * that the call was cancelled. The active map ties each id to a Job, so cancel, running on another
 * thread, can flag the job and disconnect its connection. Ids cancelled before their request
 * registers are parked in preCancelled and picked up at start. Failures are reduced to a small set
 * of user-facing IOException messages.
 */
package app.telvemex.mobile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class ChatNetwork {
  public interface Sink { void chunk(String id,String text); }
  /**
   * Both fields are volatile because cancel writes them from a different thread than the one
   * running request.
   */
  private static class Job { volatile boolean cancelled; volatile HttpURLConnection connection; }
  /**
   * The CONTEXT_LIMIT: prefix lets this exception pass the message filter in request's catch block
   * unchanged.
   */
  private static class ContextLimitException extends IOException { ContextLimitException(){ super("CONTEXT_LIMIT: 模型上下文已达到上限"); } }
  private final ConcurrentHashMap<String,Job> active=new ConcurrentHashMap<>();
  private final Set<String> preCancelled=Collections.newSetFromMap(new ConcurrentHashMap<>());

  public synchronized void cancel(String id){
    Job job=active.get(id);
    if(job!=null){
      job.cancelled=true;
      if(job.connection!=null) job.connection.disconnect();
    }else{
      // The cap keeps the set bounded when cancels arrive for ids that never start, but clearing
      // it drops every parked cancellation at once.
      if(preCancelled.size()>1000) preCancelled.clear();
      preCancelled.add(id);
    }
  }

  public JSONObject request(JSONObject request,JSONObject settings,Sink sink) throws Exception {
    String id=request.optString("requestId",UUID.randomUUID().toString());
    JSONObject provider=null;
    Job job=new Job();
    // remove returns true only if a cancel arrived first, so the job starts cancelled and the mark
    // is consumed.
    // Both steps hold the lock cancel takes, so a cancel cannot fall between them.
    synchronized(this){
      job.cancelled=preCancelled.remove(id);
      // This throws before the try, so the finally block does not remove the entry of the request
      // already running under this id.
      if(active.putIfAbsent(id,job)!=null) throw new IOException("请求 ID 重复");
    }
    try {
      if(job.cancelled) return new JSONObject().put("cancelled",true);
      String kind=request.getString("kind");
      if(kind.equals("chat")) provider=Providers.resolve(settings,request.optString("providerId"));
      // A share URL is built only when shareId is 5 to 128 letters, digits, underscores or
      // hyphens; any other kind or shareId yields null and the invalid-request error.
      String url=kind.equals("chat")?provider.getString("baseUrl")+"/chat/completions":
      kind.equals("share")&&request.optString("shareId").matches("[a-zA-Z0-9_-]{5,128}")?"https://chat.deepseek.com/api/v0/share/content?share_id="+request.getString("shareId"):null;
      if(url==null) throw new IOException("无效请求");
      String proxy=settings.optString("proxy","");Proxy p=Proxy.NO_PROXY;
      // Only host and port of the proxy URI are used, always as an HTTP proxy; for example, a
      // proxy on port 8080 gives an InetSocketAddress with port 8080.
      if(!proxy.isEmpty()){URI u=new URI(proxy);p=new Proxy(Proxy.Type.HTTP,new InetSocketAddress(u.getHost(),u.getPort()));}
      HttpURLConnection con=(HttpURLConnection)new URL(url).openConnection(p);job.connection=con;
      // This second check catches a cancel that arrived before job.connection was set, since
      // cancel can only disconnect a connection it can see.
      if(job.cancelled) return new JSONObject().put("cancelled",true);
      // The 30-minute read timeout allows long streams, and with redirects off a 3xx response
      // falls into the non-200 error path.
      con.setConnectTimeout(15000);con.setReadTimeout(1800000);con.setInstanceFollowRedirects(false);
      con.setRequestProperty("Accept",request.optBoolean("stream")?"text/event-stream":"application/json");
      if(kind.equals("chat")){
        con.setRequestMethod("POST");con.setRequestProperty("Authorization","Bearer "+provider.optString("apiKey"));
        con.setRequestProperty("Content-Type","application/json");con.setDoOutput(true);
        // The stream flag always overwrites any stream value in the provided body and defaults to
        // false.
        JSONObject body=Providers.body(request.getJSONObject("body"),provider);body.put("stream",request.optBoolean("stream",false));
        try(OutputStream out=con.getOutputStream()){out.write(body.toString().getBytes(StandardCharsets.UTF_8));}
      }
      int code=con.getResponseCode();
      if(code!=200){
        // The error body is read until at least 8192 bytes are collected, so one extra read can
        // add up to 2048 more; a match such as "maximum context" becomes ContextLimitException.
        if(code==400||code==413){try(InputStream err=con.getErrorStream()){if(err!=null){ByteArrayOutputStream os=new ByteArrayOutputStream();byte[] b=new byte[2048];while(os.size()<8192){int n=err.read(b);if(n==-1)break;os.write(b,0,n);}String text=new String(os.toByteArray(),"UTF-8");if(Pattern.compile("context_length|context.{0,80}(length|window|limit)|maximum context",Pattern.CASE_INSENSITIVE|Pattern.DOTALL).matcher(text).find()) throw new ContextLimitException();}}}
        throw new IOException(code==401?"API Key 无效":code==402?"DeepSeek 余额不足":code==429?"请求过于频繁，请稍后再试":"请求失败（HTTP "+code+"）");
      }
      if(request.optBoolean("stream")){
        if(con.getContentType()==null||!con.getContentType().contains("text/event-stream")) throw new IOException("服务器没有返回 SSE 流式数据");
        // Chunks read after cancellation are dropped rather than forwarded, while the disconnect
        // from cancel ends the read.
        try(Reader r=new InputStreamReader(con.getInputStream(),StandardCharsets.UTF_8)){readStream(r,text->{if(!job.cancelled)sink.chunk(id,text);});}
        return new JSONObject().put("streamed",true).put("cancelled",job.cancelled);
      }
      ByteArrayOutputStream out=new ByteArrayOutputStream();try(InputStream in=con.getInputStream()){byte[] b=new byte[8192];for(int n;(n=in.read(b))!=-1;){out.write(b,0,n);if(out.size()>16000000)throw new IOException("返回内容过大");}}
      return new JSONObject().put("data",out.toString("UTF-8"));
    } catch(Exception e) {
      // A cancel disconnects mid-read and makes the read throw; this turns that failure into a
      // normal cancelled result.
      if(job.cancelled) return new JSONObject().put("cancelled",true);
      if(e instanceof SocketTimeoutException) throw new IOException("请求超时，请稍后重试");
      String message=e.getMessage();
      // Messages with these prefixes come from this method's own throws and are passed on;
      // anything else becomes the generic network message.
      if(message!=null&&message.matches("^(请求|API Key|DeepSeek|服务器|返回|无效|CONTEXT_LIMIT:).*")) throw e;
      throw new IOException("网络请求失败，请检查网络或本机代理");
    } finally {
      // Removing the id here lets it be reused, and the final disconnect closes the connection
      // even on early returns.
      active.remove(id);preCancelled.remove(id);if(job.connection!=null)job.connection.disconnect();
    }
  }

  public interface TextSink { void accept(String text); }
  public static void readStream(Reader r,TextSink sink) throws Exception {
    char[] b=new char[4096];StringBuilder pending=new StringBuilder();long last=System.currentTimeMillis();int total=0;
    for(int n;(n=r.read(b))!=-1;){
      total+=n;if(total>16000000)throw new IOException("返回内容过大");pending.append(b,0,n);
      // Flush every 40 ms or once 8192 chars are pending; a trailing high surrogate waits for its pair.
      if(System.currentTimeMillis()-last>=40||pending.length()>=8192){
        // last is reset even when nothing is flushed, so the 40 ms interval restarts from this
        // read.
        int size=pending.length();if(size>0&&Character.isHighSurrogate(pending.charAt(size-1)))size--;
        if(size>0){sink.accept(pending.substring(0,size));pending.delete(0,size);}last=System.currentTimeMillis();
      }
    }
    // The final flush sends everything left, including a trailing high surrogate that never got
    // its pair.
    if(pending.length()>0)sink.accept(pending.toString());
  }
}
