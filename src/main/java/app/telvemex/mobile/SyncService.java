/*
 * Runs the phone sync host as a foreground service. Each start command reads settings from Store,
 * stops if sync is disabled, and otherwise posts an ongoing notification. It then launches one
 * backend, either a RelayAgent in relay mode or, for any other mode, a PeerServer on its own
 * thread. Status goes out through the static volatile fields. onDestroy raises stopping first,
 * then closes whichever backend exists and releases the wake lock.
 */
package app.telvemex.mobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import org.json.JSONObject;

public class SyncService extends Service {
  /**
   * Static, so status can be read without binding to the service; written from backend callbacks
   * and the peer thread.
   */
  public static volatile boolean listening = false;
  public static volatile String error = "";
  public static volatile long lastSync = 0;
  /**
   * Set by onDestroy so that the peer thread's exit paths skip the error message and stopSelf
   * during a requested shutdown.
   */
  private volatile boolean stopping = false;
  private volatile boolean starting = false;
  private volatile PeerServer server;
  private volatile RelayAgent relay;
  private PowerManager.WakeLock wakeLock;

  public int onStartCommand(Intent intent, int flags, int startId) {
    try {
      JSONObject settings = Store.get(this).settings();
      if (!settings.optBoolean("syncEnabled")) { stopSelf(); return START_NOT_STICKY; }
      NotificationManager manager = getSystemService(NotificationManager.class);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) manager.createNotificationChannel(new NotificationChannel("device-sync", "设备消息同步", NotificationManager.IMPORTANCE_LOW));
      PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(this, "device-sync") : new Notification.Builder(this);
      Notification notification = builder.setContentTitle("TelveMex 手机主机运行中").setContentText(settings.optString("syncMode", "relay").equals("relay") ? "加密服务器转发 · 点击打开" : "IPv6 直连 · 点击打开").setSmallIcon(android.R.drawable.stat_notify_sync).setOngoing(true).setContentIntent(open).build();
      // API 34 and up require a service type, given here as remote messaging; API 29 to 33 use
      // connected device.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) startForeground(20, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING);
      else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(20, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
      else startForeground(20, notification);
      // Later start commands still re-post the notification, but this guard keeps them from
      // launching a second backend. starting blocks a relaunch while the peer thread has not yet
      // assigned server.
      if (server == null && relay == null && !starting) {
        starting = true;
        stopping = false;
        // A partial wake lock keeps the CPU running with the screen off; it is held without a
        // timeout until onDestroy releases it.
        wakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TelveMex:SyncHost");
        wakeLock.acquire();
        if (settings.optString("syncMode", "relay").equals("relay")) {
          // The first callback publishes listening state and status text; the second records a
          // successful sync time and clears any error.
          relay = new RelayAgent(settings, new SyncRepository(Store.get(this)), (isListening, status) -> { listening = isListening; error = status; }, () -> { lastSync = System.currentTimeMillis(); error = ""; });
          relay.start(); return START_STICKY;
        }
        new Thread(() -> {
          try {
            PeerServer peer = new PeerServer(settings.getInt("port"), settings.getString("syncKey"), new SyncRepository(Store.get(this)), () -> { lastSync = System.currentTimeMillis(); error = ""; });
            server = peer;
            // If onDestroy ran before server was assigned, it found null and closed nothing, so
            // the thread closes the new server itself.
            if (stopping) { peer.close(); return; }
            listening = true; error = "";
            peer.listen();
          } catch (Exception exception) {
            if (!stopping) error = "IPv6 监听失败，请检查端口是否占用";
          } finally {
            listening = false;
            // A listen that ends or fails without a requested stop shuts the service down.
            if (!stopping) stopSelf();
          }
        }, "TelveMex-IPv6").start();
      }
      return START_STICKY;
    } catch (Exception exception) { error = "后台服务启动失败，请重新开启同步"; stopSelf(); return START_NOT_STICKY; }
  }

  /**
   * stopping is set before closing so that the peer thread, unblocked by close, neither overwrites
   * error nor calls stopSelf.
   */
  public void onDestroy() { stopping = true; listening = false; if (server != null) server.close(); server = null; if (relay != null) relay.close(); relay = null; if (wakeLock != null && wakeLock.isHeld()) wakeLock.release(); super.onDestroy(); }
  public IBinder onBind(Intent intent) { return null; }
}
