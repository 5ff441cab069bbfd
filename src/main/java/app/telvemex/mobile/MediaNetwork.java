/*
 * Performs media network calls with OkHttp: text-to-speech over a websocket, speech transcription
 * uploads, and image fetches returned as data URLs. Each call builds its own client with timeouts,
 * no redirects and an optional HTTP proxy, then shuts down that client's dispatcher and evicts its
 * pool when done. The speech call blocks its caller on a latch. The websocket listener releases
 * the latch on end of turn, error, early close or too much audio. sockets maps request ids to open
 * websockets so cancel can abort one.
 */
package app.telvemex.mobile;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MediaNetwork {
  private final Map<String,WebSocket> sockets=new ConcurrentHashMap<>();
  private OkHttpClient client(JSONObject settings) throws Exception {
    OkHttpClient.Builder b=new OkHttpClient.Builder().connectTimeout(20,TimeUnit.SECONDS)
      .readTimeout(180,TimeUnit.SECONDS).callTimeout(180,TimeUnit.SECONDS).followRedirects(false);
    String proxy=settings.optString("proxy");
    if(!proxy.isEmpty()){URI u=new URI(proxy);b.proxy(new Proxy(Proxy.Type.HTTP,new InetSocketAddress(u.getHost(),u.getPort())));}
    return b.build();
  }
  public void cancel(String id){WebSocket s=sockets.get(id);if(s!=null)s.cancel();}
  public JSONObject edge(JSONObject d,JSONObject settings) throws Exception {
    URI u=new URI(d.getString("url"));JSONArray f=d.getJSONArray("frames");
    // Only this exact scheme, host and path are accepted, and exactly two text frames must be
    // supplied.
    if(!"wss".equals(u.getScheme())||!"api.msedgeservices.com".equals(u.getHost())
      ||!"/tts/cognitiveservices/websocket/v1".equals(u.getPath())||f.length()!=2)throw new IOException("Edge TTS 请求无效");
    // Each of the two frames may be at most 30000 characters.
    for(int i=0;i<2;i++)if(f.getString(i).length()>30000)throw new IOException("Edge TTS 请求过大");
    String id=d.getString("requestId");CountDownLatch done=new CountDownLatch(1);ByteArrayOutputStream all=new ByteArrayOutputStream();
    // error is a one-element array so the listener callbacks can record a message that the waiting
    // thread reads after the latch opens.
    String[] error={null};OkHttpClient client=client(settings);
    WebSocket ws=client.newWebSocket(new Request.Builder().url(u.toString())
      .header("Origin","chrome-extension://jdiccldimpdaibmpdkjnbmckianbfold")
      .header("User-Agent","Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/143.0.0.0 Safari/537.36 Edg/143.0.0.0").build(),
      new WebSocketListener(){public void onOpen(WebSocket s,Response r){try{for(int i=0;i<2;i++)s.send(f.getString(i));}catch(Exception e){error[0]="Edge TTS 请求失败";done.countDown();}}
        // A binary frame starts with a two-byte big-endian header length; for bytes 0x00 0x80 the
        // header is 128 bytes and audio starts at offset 130. Only audio frames are kept, up to
        // 8388608 bytes in total.
        public void onMessage(WebSocket s,ByteString m){byte[] bytes=m.toByteArray();if(bytes.length<2)return;int hl=((bytes[0]&255)<<8)|(bytes[1]&255);if(2+hl>bytes.length)return;String head=new String(bytes,2,hl,StandardCharsets.UTF_8);if(head.contains("Path:audio")){all.write(bytes,2+hl,bytes.length-2-hl);if(all.size()>8388608){error[0]="Edge TTS 音频过大";done.countDown();}}}
        // A text frame carrying turn.end marks the end of the audio and releases the latch without
        // an error.
        public void onMessage(WebSocket s,String text){if(text.contains("Path:turn.end"))done.countDown();}
        public void onFailure(WebSocket s,Throwable e,Response r){error[0]="Edge TTS 连接失败，请检查网络或代理";done.countDown();}
        // A close before the latch opens counts as an early end; a close after completion is
        // ignored.
        public void onClosed(WebSocket s,int code,String reason){if(done.getCount()>0){error[0]="Edge TTS 连接提前结束";done.countDown();}}});
    // The socket is registered only after newWebSocket returns, so a cancel for this id before
    // this point finds nothing.
    sockets.put(id,ws);
    try{
      // After 90 seconds without a release, the call fails with a timeout even if some audio was
      // collected.
      if(!done.await(90,TimeUnit.SECONDS))throw new IOException("Edge TTS 请求超时");
      if(error[0]!=null)throw new IOException(error[0]);
      if(all.size()==0)throw new IOException("Edge TTS 未返回音频");
      return new JSONObject().put("base64",Base64.encodeToString(all.toByteArray(),Base64.NO_WRAP)).put("mime","audio/mpeg");
    }finally{
      sockets.remove(id);ws.cancel();client.dispatcher().executorService().shutdown();client.connectionPool().evictAll();
    }
  }
  public JSONObject request(String kind,JSONObject data,JSONObject settings) throws Exception {
    OkHttpClient client=client(settings);
    try{
      Request.Builder builder=new Request.Builder();
      if(kind.equals("fetchImage")){
        URI u=new URI(data.getString("url"));String host=u.getHost();
        // This rejects non-https URLs, URLs with user info, and hosts that are localhost, start
        // with 127., 10., 192.168. or 169.254., or contain a colon.
        if(!"https".equals(u.getScheme())||host==null||u.getUserInfo()!=null||host.matches("(?i)(localhost|127\\..*|10\\..*|192\\.168\\..*|169\\.254\\..*|.*:.*)"))throw new IOException("图片地址无效");
        builder.url(u.toString());
      }else{
        JSONObject p=Providers.resolve(settings,data.optString("providerId"));byte[] bytes=Base64.decode(data.getString("base64"),Base64.DEFAULT);
        // Decoded audio must be between 1 and 8388608 bytes.
        if(bytes.length==0||bytes.length>8388608)throw new IOException("音频应小于 8 MiB");boolean deepseek=p.optString("id").equals("deepseek");
        String mime=data.optString("mime","audio/wav");MultipartBody.Builder body=new MultipartBody.Builder().setType(MultipartBody.FORM)
          .addFormDataPart("file",mime.equals("audio/ogg")?"recording.ogg":"recording.wav",RequestBody.create(MediaType.parse(mime),bytes));
        // The model field is sent only for providers whose id is not "deepseek", defaulting to
        // whisper-1.
        if(!deepseek)body.addFormDataPart("model",p.optString("asrModel","whisper-1"));
        builder.url(deepseek?"https://api.deepseek.com/v1/tools/asr":p.getString("baseUrl")+"/audio/transcriptions")
          .header("Authorization","Bearer "+p.optString("apiKey")).post(body.build());
      }
      try(Response r=client.newCall(builder.build()).execute()){
        if(!r.isSuccessful())throw new IOException((kind.equals("asr")?"语音识别":"图片加载")+"失败（HTTP "+r.code()+"）");
        if(kind.equals("asr")){JSONObject j=new JSONObject(r.body().string());return new JSONObject().put("text",j.getString("text"));}
        // Only the part before any ';' is compared, so "image/png; charset=x" is checked as
        // "image/png".
        String type=r.header("Content-Type","").split(";")[0];
        if(!type.matches("image/(png|jpeg|webp|gif)"))throw new IOException("仅支持普通图片");
        ByteArrayOutputStream out=new ByteArrayOutputStream();
        try(InputStream in=r.body().byteStream()){
          byte[] b=new byte[8192];
          // The size check runs after each 8 KiB read, so the download stops soon after passing 8
          // MiB.
          for(int n;(n=in.read(b))!=-1;){out.write(b,0,n);if(out.size()>8388608)throw new IOException("图片超过 8 MiB");}
        }
        return new JSONObject().put("dataUrl","data:"+type+";base64,"+Base64.encodeToString(out.toByteArray(),Base64.NO_WRAP));
      }
    }finally{
      client.dispatcher().executorService().shutdown();client.connectionPool().evictAll();
    }
  }
}
