package ca.obbezo.security.feature;

import java.io.UnsupportedEncodingException;

public final class XorStrings {
  private static byte[] key = { 0, 0, 0, 0 };

  // XORs the UTF-8 bytes with the repeating key; applying it twice restores the input.
  public static String xor(String s) {
    try {
      byte[] bytes = s.getBytes("UTF-8");
      int keyIndex = 0;
      // The key repeats cyclically: byte i is XORed with key[i % key.length].
      for (int i = 0; i < bytes.length; i++) {
        bytes[i] ^= key[keyIndex];
        keyIndex = (keyIndex + 1) % key.length;
      }
      return new String(bytes, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      // UTF-8 is always available on the Java platform, so this branch is not expected to run.
      return "";
    }
  }
}
