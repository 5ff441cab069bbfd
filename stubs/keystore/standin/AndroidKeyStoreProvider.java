/*
 * Stand-in for the device's "AndroidKeyStore", which Robolectric lacks: a JCA provider of that
 * name whose key generator creates AES keys under the alias of a KeyGenParameterSpec and whose key
 * store keeps them for the life of the process.
 */
package standin;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreProvider extends Provider {
  private static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

  public AndroidKeyStoreProvider() {
    super("AndroidKeyStore", "1.0", "stand-in for the device key store");
    put("KeyStore.AndroidKeyStore", Store.class.getName());
    put("KeyGenerator.AES", Generator.class.getName());
  }

  public static final class Generator extends KeyGeneratorSpi {
    private String alias;
    private SecureRandom random = new SecureRandom();

    @Override protected void engineInit(SecureRandom secureRandom) { throw new UnsupportedOperationException("a KeyGenParameterSpec is needed"); }
    @Override protected void engineInit(int keySize, SecureRandom secureRandom) { engineInit(secureRandom); }
    @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom secureRandom) {
      alias = ((KeyGenParameterSpec) spec).getKeystoreAlias();
      if (secureRandom != null) random = secureRandom;
    }
    @Override protected SecretKey engineGenerateKey() {
      // The key is always 256 bits, whatever key size the spec names. Only the alias is read from
      // the spec, so its purposes, block modes and paddings are not enforced as the device key
      // store enforces them.
      byte[] raw = new byte[32];
      random.nextBytes(raw);
      // Here the key's getEncoded gives the raw bytes, whereas a key from the device key store
      // gives null.
      SecretKey key = new SecretKeySpec(raw, "AES");
      KEYS.put(alias, key);
      return key;
    }
  }

  public static final class Store extends KeyStoreSpi {
    @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
    @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
    @Override public Certificate engineGetCertificate(String alias) { return null; }
    @Override public Date engineGetCreationDate(String alias) { return null; }
    @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
    @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
    @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
    @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
    @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
    @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
    @Override public int engineSize() { return KEYS.size(); }
    @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
    @Override public boolean engineIsCertificateEntry(String alias) { return false; }
    @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
    @Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
    @Override public void engineLoad(InputStream stream, char[] password) {}
  }
}
