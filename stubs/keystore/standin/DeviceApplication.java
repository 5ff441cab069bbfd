/*
 * Stand-in for the device under Robolectric: the application that robolectric.properties names,
 * which installs the AndroidKeyStore stand-in before the app's code runs.
 */
package standin;

import android.app.Application;

import java.security.Security;

public class DeviceApplication extends Application {
  @Override public void onCreate() {
    super.onCreate();
    if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new AndroidKeyStoreProvider());
  }
}
