/*
 * Encrypts and decrypts JSON objects with AES-GCM under a 256-bit key given as 64 lowercase hex
 * characters. seal turns the object into UTF-8 text, encrypts it under a fresh random 12-byte
 * nonce and returns a version-1 envelope with the nonce and ciphertext in Base64. open checks the
 * version and sizes, decrypts with the same key and parses the plaintext back into JSON.
 */
package app.telvemex.mobile;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public final class SyncCrypto {
  private static byte[] key(String s) {
    // Exactly 64 lowercase hex characters are accepted, so uppercase input throws; each pair of
    // characters becomes one byte, e.g. "ff" parses to 255 and casts to -1.
    if (!s.matches("[a-f0-9]{64}")) throw new IllegalArgumentException("密钥格式错误");
    byte[] out = new byte[32];
    for (int i = 0; i < 32; i += 1) out[i] = (byte) Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
    return out;
  }
  public static JSONObject seal(JSONObject data, String secret) throws Exception {
    byte[] nonce = new byte[12];
    new SecureRandom().nextBytes(nonce);
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key(secret), "AES"), new GCMParameterSpec(128, nonce));
    byte[] encrypted = cipher.doFinal(data.toString().getBytes(StandardCharsets.UTF_8));
    return new JSONObject().put("v", 1).put("nonce", Base64.encodeToString(nonce, Base64.NO_WRAP)).put("ciphertext", Base64.encodeToString(encrypted, Base64.NO_WRAP));
  }
  public static JSONObject open(JSONObject input, String secret) throws Exception {
    if (input.getInt("v") != 1) throw new IllegalArgumentException("协议版本不匹配");
    byte[] nonce = Base64.decode(input.getString("nonce"), Base64.NO_WRAP);
    byte[] encrypted = Base64.decode(input.getString("ciphertext"), Base64.NO_WRAP);
    // With a 128-bit tag, 16 bytes is the smallest valid ciphertext (empty plaintext); the upper
    // bound is 96 × 1024 × 1024 bytes.
    if (nonce.length != 12 || encrypted.length < 16 || encrypted.length > 100663296) throw new IllegalArgumentException("加密信封无效");
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key(secret), "AES"), new GCMParameterSpec(128, nonce));
    // doFinal throws if the tag check fails, as with a wrong key or altered nonce or ciphertext.
    return new JSONObject(new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8));
  }
}
