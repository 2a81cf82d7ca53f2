/*
 * Encrypts a string with a fixed key and returns Base64 text, and reverses that for decryption.
 * The key comes from build3DesKey, which fits the key string to 24 bytes. Any of the listed
 * checked crypto or encoding exceptions is printed and turned into a null return.
 */
package com.dravaza.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**雙併 3DES 加解密*/
public class TripleDesEncryptDecrypt{
    
	/**密碼加密解密Key */
	private static final String PASSWORD_CRYPT_KEY = "REPLACE_WITH_24_CHAR_KEY";
    
    private final static String Algorithm = "DESede";

    public static String cryptoEncrypt(String str)
    {
        return crypto(str,false);
    }

    public static String cryptoDecrypt(String str)
    {
        return crypto(str, true);
    }
    
    public static String crypto(String str, boolean isDecrypt)
    {
        Cipher cipher = null;
        try
        {
          byte[] keybyte = build3DesKey(PASSWORD_CRYPT_KEY);//密鑰
          SecretKeySpec key = new SecretKeySpec(keybyte, Algorithm);
          // The cipher actually used is AES in ECB mode with PKCS5 padding, whatever the Algorithm
          // constant says.
          cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
          byte[] src = str.getBytes("UTF-8");
          if (isDecrypt)
          {
            // 2 is Cipher.DECRYPT_MODE. The input is first decoded from Base64 with flag 0
            // (DEFAULT), and malformed Base64 throws IllegalArgumentException, which isn't caught
            // here.
            cipher.init(2, key);//解密
            return new String(cipher.doFinal(Base64.decode(src, 0)), "UTF-8");
          }
          cipher.init(1, key);
          // 1 is Cipher.ENCRYPT_MODE. Base64 DEFAULT output contains line breaks, so decrypt must
          // be given text in that same form.
          return new String(Base64.encode(cipher.doFinal(src), 0));
        }
        catch (NoSuchAlgorithmException e)
        {
          e.printStackTrace();
        }
        catch (NoSuchPaddingException e)
        {
          e.printStackTrace();
        }
        catch (UnsupportedEncodingException e)
        {
          e.printStackTrace();
        }
        catch (InvalidKeyException e)
        {
          e.printStackTrace();
        }
        catch (IllegalBlockSizeException e)
        {
          e.printStackTrace();
        }
        catch (BadPaddingException e)
        {
          e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Pads with zeros or truncates to 24 bytes: a 10-byte key fills bytes 0–9 and leaves 14 zeros,
     * and a 30-byte key keeps only its first 24 bytes. Lengths are counted in UTF-8 bytes, not
     * characters.
     */
    public static byte[] build3DesKey(String keyStr) throws UnsupportedEncodingException {
        byte[] key = new byte[24];
        byte[] temp = keyStr.getBytes("UTF-8");
        if (key.length > temp.length) {
            System.arraycopy(temp, 0, key, 0, temp.length);
        } else {
            System.arraycopy(temp, 0, key, 0, key.length);
        }
        return key;
    }
}
