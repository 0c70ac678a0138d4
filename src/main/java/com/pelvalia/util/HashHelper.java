package com.pelvalia.util;

import android.text.TextUtils;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.codec.binary.Base64;

public class HashHelper {
  public static final String TAG = HashHelper.class.getSimpleName();

  /**
   * Writes each byte as two lowercase hex digits, high nibble first; null or empty input returns
   * null.
   */
  private static String convertToHex(final byte[] data) {
    final StringBuffer buf;
    int i;
    int halfbyte, twohalfs;

    if (data == null || data.length == 0) return null;

    buf = new StringBuffer();
    for (i=0; i<data.length; i++) {
      halfbyte = (data[i] >>> 4) & 0x0F;
      twohalfs = 0;
      // The loop runs exactly twice per byte, first for the high nibble and then for the low one.
      do {
        if ((0 <= halfbyte) && (halfbyte <= 9))
          buf.append((char) ('0' + halfbyte));
        else
          buf.append((char) ('a' + (halfbyte - 10)));

        halfbyte = data[i] & 0x0F;
      } while (twohalfs++ < 1);
    }
    return buf.toString();
  }

  /**
   * Applies sha1 to the given string using "iso-8859-1" charset, converts the result to hex and returns it!
   * @param str the string which to "hash"
   * @return sha1 -> hex string
   */
  public static String getDevlKeyHash(final String str) {
    return getDevlKeyHash(str, "iso-8859-1");
  }

  /**
   * Applies sha1 to the given string using the given charset, converts the result to hex and returns it!
   * @param str the string which to "hash"
   * @return sha1 -> hex string
   */
  public static String getDevlKeyHash(final String str, final String charset) {
    return convertToHex(getDevlKeyHashToBytes(str, charset));
  }

  /**
   * Applies sha1 to the given string using the given charset, and returns it as bytes
   * @param str the string which to "hash"
   * @return sha1 -> byte array
   */
  public static byte[] getDevlKeyHashToBytes(final String str, final String charset) {
    MessageDigest md;
    try {
      md = MessageDigest.getInstance("SHA-1");
      // All encoded bytes are hashed, so multibyte
      // characters in the charset are fully included.
      md.update(str.getBytes(charset));
      byte[] sha1hash = md.digest();
      return sha1hash;
    }
    catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
      Log.e("HashHelper", "fatal error! cannot use this phone for devl.-" + e.toString());
    } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
        Log.e("HashHelper", "fatal error! cannot use this phone for devl.-" + e.toString());
    }
    // Reached only when SHA-1 or the charset is unavailable.
    return null;

  }

  /**
   * Hashes given username for sending to Localytics.
   */
  public static String getLocalyticsUserHash(final String username) {
    String encoded = null;
    // Null or empty usernames return null.
    if (!TextUtils.isEmpty(username)) {
      byte[] bytes = getDevlKeyHashToBytes(username, "UTF8");
      // The hex string is only checked for emptiness; the Base64 of the raw digest is what gets
      // returned.
      String encodedStr = convertToHex(bytes);
  
      if (!TextUtils.isEmpty(encodedStr)) {
        encoded = new String(Base64.encodeBase64(bytes));
      }
    }

    return encoded;
  }

  /**
   * Test some username with known result. If this returns false that means that there's something
   * wrong with either the conversion to hex or the Base64 encoding.
   */
  public static boolean testHashing() {
    boolean validHash = false;
    // Fixed username and expected digest used as a self-check of the hashing and encoding path.
    String hashResult = getLocalyticsUserHash("dirk");
    if ("oAsnN4oJgi1WOM37jC58zDbXTFY=".equals(hashResult)) {
      validHash = true;
    }
    
    return validHash;
  }
}
