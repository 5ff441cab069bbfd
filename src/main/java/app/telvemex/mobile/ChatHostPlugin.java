/*
 * Routes each web-layer call, chosen by its "method" string, to native work: chat and media
 * requests, image preparation, reads and writes of the local state store, sync service control,
 * clipboard access, backups, downloads and opening links. Cancellation, the microphone permission,
 * clipboard access and downloads on systems older than Android 10 are handled straight away. All
 * other operations run on a shared thread pool. There, the result JSON resolves the call, and any
 * exception rejects it with its message. Streamed chunks from "request" are pushed to listeners as
 * "streamChunk" events. The picker-based download finishes in downloadResult, which writes the
 * file on the same pool.
 */
package app.telvemex.mobile;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

@CapacitorPlugin(name = "ChatHost", permissions = @Permission(alias = "microphone", strings = Manifest.permission.RECORD_AUDIO))
public class ChatHostPlugin extends Plugin {
    /**
     * Eight worker threads shared by execute and downloadResult, so blocking network and file work
     * stays off the bridge and UI threads.
     */
    private final ExecutorService io = Executors.newFixedThreadPool(8);
    /**
     * Both clients live as long as the plugin, so a later cancelRequest reaches the same instances
     * that started the requests.
     */
    private final ChatNetwork network = new ChatNetwork();
    private final MediaNetwork media = new MediaNetwork();

    @PluginMethod
    public void execute(PluginCall call) {
        // The request id is sent to both clients because the caller does not say which one owns
        // it. The call resolves at once, without waiting for the request to stop.
        if ("cancelRequest".equals(call.getString("method", ""))) {
            network.cancel(call.getObject("args", new JSObject()).optString("requestId"));
            media.cancel(call.getObject("args", new JSObject()).optString("requestId"));
            call.resolve();
            return;
        }
        String method = call.getString("method", "");
        // If permission is already granted, the call resolves without a prompt. Otherwise the
        // outcome is delivered to microphoneResult.
        if (method.equals("microphone")) { if (getPermissionState("microphone") == PermissionState.GRANTED) call.resolve(); else requestPermissionForAlias("microphone", call, "microphoneResult"); return; }
        // Clipboard access runs on the UI thread. clipboardWrite stores the plain text. Any other
        // clipboard* method reads the first clip item as text, or returns "" when there is no clip
        // or it has no items. Any failure rejects with a hint to retry with the app in the
        // foreground.
        if (method.startsWith("clipboard")) { getActivity().runOnUiThread(() -> { try { ClipboardManager cb = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE); JSObject args = call.getObject("args", new JSObject()); JSObject out = new JSObject(); if (method.equals("clipboardWrite")) cb.setPrimaryClip(ClipData.newPlainText("TelveMex", args.optString("text"))); else { ClipData c = cb.getPrimaryClip(); out.put("text", c == null || c.getItemCount() == 0 ? "" : String.valueOf(c.getItemAt(0).coerceToText(getContext()))); } call.resolve(out); } catch (Exception e) { call.reject("无法访问剪贴板，请在应用前台重试"); } }); return; }
        // MediaStore.Downloads exists only from API 29, so older systems let the user pick a
        // location. The default title is code.txt, and the result goes to downloadResult.
        if (method.equals("download") && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            getActivity().runOnUiThread(() -> startActivityForResult(call, new Intent(Intent.ACTION_CREATE_DOCUMENT).setType("text/plain")
                    .addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_TITLE, call.getObject("args", new JSObject()).optString("filename", "code.txt")), "downloadResult"));
            return;
        }
        // Every case below fills out. Exceptions, including the one for an unknown method, reject
        // with their message, or with a generic text when the message is null.
        io.execute(() -> {
            try {
                JSObject args = call.getObject("args", new JSObject());
                Store store = Store.get(getContext());
                JSONObject out = new JSONObject();
                switch (method) {
                    // Each chunk is tagged with its request id so the web side can match it to its
                    // call. The value that request returns becomes the resolved result.
                    case "request": out = network.request(args, store.settings(), (id, chunk) -> { JSObject event = new JSObject(); event.put("requestId", id); event.put("chunk", chunk); notifyListeners("streamChunk", event); }); break;
                    case "edgeTts": out = media.edge(args, store.settings()); break;
                    case "asr": case "fetchImage": out = media.request(method, args, store.settings()); break;
                    case "prepareImage": out = ChatImages.prepare(args); break;
                    // The new state version is returned so the caller can notice that the store
                    // changed.
                    case "chatActivity": store.chatActivity(args.getString("chatId"), args.optBoolean("active")); out.put("stateVersion", store.version()); break;
                    case "read": {
                        // 收集本机已启用接口上非回环、非链路本地的 IPv6 地址，供同步状态显示。
                        JSONArray addresses = new JSONArray();
                        Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
                        while (ifaces != null && ifaces.hasMoreElements()) {
                            NetworkInterface iface = ifaces.nextElement();
                            if (!iface.isUp() || iface.isLoopback()) continue;
                            Enumeration<InetAddress> values = iface.getInetAddresses();
                            while (values.hasMoreElements()) {
                                InetAddress address = values.nextElement();
                                // Splitting on "%" drops the scope suffix, so "2001:db8::1%wlan0"
                                // becomes "2001:db8::1".
                                if (address instanceof Inet6Address && !address.isLoopbackAddress() && !address.isLinkLocalAddress())
                                    addresses.put(address.getHostAddress().split("%")[0]);
                            }
                        }
                        out.put("stateVersion", store.version());
                        // Full state is sent only when the caller's knownVersion differs. A
                        // missing knownVersion counts as -1.
                        if (args.optLong("knownVersion", -1) != store.version()) out.put("state", store.state());
                        // relayConnected is true only when syncMode (default "relay") equals
                        // "relay" and the service reports listening.
                        out.put("settings", store.settings()).put("platform", "android")
                                .put("status", new JSONObject().put("listening", SyncService.listening)
                                        .put("relayConnected", store.settings().optString("syncMode", "relay").equals("relay") && SyncService.listening)
                                        .put("lastSync", SyncService.lastSync).put("error", SyncService.error)
                                        .put("addresses", addresses));
                        break; }
                    // returnState defaults to true, so the updated state is returned unless the
                    // caller turns it off.
                    case "write": out = store.apply(args.getJSONArray("records"), args.optBoolean("returnState", true)); break;
                    // Saving settings always stops the sync service first and restarts it only
                    // when syncEnabled is set. From API 33 the notification permission is
                    // requested without waiting for an answer. The service starts as a foreground
                    // service from API 26. A start failure is stored in SyncService.error instead
                    // of rejecting, because the restart runs on the UI thread apart from this
                    // call.
                    case "settings": store.saveSettings(args); getContext().stopService(new Intent(getContext(), SyncService.class)); if (getActivity() instanceof MainActivity) ((MainActivity) getActivity()).applyAppearance(); if (args.optBoolean("syncEnabled")) getActivity().runOnUiThread(() -> {
                        try { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && getActivity().checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) getActivity().requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 8); Intent service = new Intent(getContext(), SyncService.class); if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) getContext().startForegroundService(service); else getContext().startService(service); }
                        catch (Exception exception) { SyncService.error = "后台服务无法启动，请重新打开应用后启用同步"; }
                    }); out.put("settings", store.settings()); break;
                    case "export": {
                        // Android 10 及以上将备份写入系统下载目录，低版本直接报错。
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) throw new IOException("系统低于 Android 10，无法保存下载备份");
                        ContentValues values = new ContentValues();
                        // A millisecond timestamp in the name keeps repeated exports from sharing
                        // a file name.
                        values.put(MediaStore.Downloads.DISPLAY_NAME, "TelveMex-" + System.currentTimeMillis() + ".json");
                        values.put(MediaStore.Downloads.MIME_TYPE, "application/json");
                        // IS_PENDING set to 1 marks the entry as still being written. It is
                        // cleared only after the bytes are written.
                        values.put(MediaStore.Downloads.IS_PENDING, 1);
                        Uri uri = getContext().getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                        if (uri == null) throw new IOException("无法创建备份");
                        try (OutputStream output = getContext().getContentResolver().openOutputStream(uri)) {
                            if (output == null) throw new IOException("无法写入备份");
                            // The backup is {"schema":1,"records":[...]}, taken from the full
                            // store state and pretty-printed with a two-space indent.
                            output.write(new JSONObject().put("schema", 1).put("records", store.state().getJSONArray("records")).toString(2).getBytes(StandardCharsets.UTF_8));
                        }
                        values.clear(); values.put(MediaStore.Downloads.IS_PENDING, 0); getContext().getContentResolver().update(uri, values, null, null); out.put("saved", true); break;
                    }
                    case "download": {
                        // Android 10+ 直接写入系统公共下载目录。
                        ContentValues values = new ContentValues();
                        // getName keeps only the last path segment, so "docs/a/b.txt" is saved as
                        // "b.txt".
                        values.put(MediaStore.Downloads.DISPLAY_NAME, new File(args.optString("filename", "code.txt")).getName());
                        values.put(MediaStore.Downloads.MIME_TYPE, "text/plain");
                        values.put(MediaStore.Downloads.IS_PENDING, 1);
                        Uri uri = getContext().getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                        if (uri == null) throw new IOException("无法创建下载文件");
                        try (OutputStream output = getContext().getContentResolver().openOutputStream(uri)) {
                            output.write(args.optString("text").getBytes(StandardCharsets.UTF_8));
                        }
                        values.clear(); values.put(MediaStore.Downloads.IS_PENDING, 0);
                        getContext().getContentResolver().update(uri, values, null, null);
                        out.put("saved", true); break;
                    }
                    case "openLink": {
                        // 聊天内链接交给系统浏览器打开，只允许 HTTP(S)。
                        URI link = new URI(args.getString("url"));
                        // The scheme must be exactly "https" or "http". A URL with no scheme
                        // yields null and is rejected.
                        if (!Arrays.asList("https", "http").contains(link.getScheme())) throw new IOException("链接协议无效");
                        Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse(link.toString()));
                        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getContext().startActivity(open);
                        break;
                    }
                    default: throw new IOException("未知操作");
                }
                call.resolve(JSObject.fromJSONObject(out));
            } catch (Exception e) { call.reject(e.getMessage() == null ? "操作失败" : e.getMessage()); }
        });
    }
    /**
     * Runs after the permission dialog. A denial points the user to audio file input.
     */
    @PermissionCallback private void microphoneResult(PluginCall call) { if (getPermissionState("microphone") == PermissionState.GRANTED) call.resolve(); else call.reject("麦克风权限未授予，可使用音频文件输入"); }
    /**
     * Receives the pre-Android-10 picker result. A cancelled pick or missing data resolves
     * saved:false, not an error. The text from the original call's args is written on the pool.
     */
    @ActivityCallback private void downloadResult(PluginCall call, ActivityResult result) {
        if (call == null) return;
        if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) { call.resolve(new JSObject().put("saved", false)); return; }
        io.execute(() -> { try (OutputStream output = getContext().getContentResolver().openOutputStream(result.getData().getData())) { output.write(call.getObject("args", new JSObject()).optString("text").getBytes(StandardCharsets.UTF_8)); call.resolve(new JSObject().put("saved", true)); } catch (Exception e) { call.reject("保存失败"); } });
    }
}
