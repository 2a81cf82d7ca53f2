/*
 * Encrypts a string with AES in CBC mode with PKCS7 padding and returns Base64 text, and reverses
 * that. Both methods build the key from the 16-character string and share the static iv, so text
 * decrypts only with the same key and the same iv that were used to encrypt it.
 */
package npa.as.util.helper;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class BGAESHelper {
    /**
     * AES 加密模式
     */
    private static final String AESTYPE = "AES/CBC/PKCS7Padding";
    /**
     * 初始化向量
     */
    static byte[] iv = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * Returns null for a null or wrong-length key and for any exception, including a null
     * strPassword or a missing "BC" provider.
     */
    public static String Encrypt(String strPassword, String strAESKey) {

        try {
            if (strAESKey == null) {
                System.out.print("Key = null");
                return null;
            } else if (strAESKey.length() != 16) {
                System.out.print("Key != 16");
                return null;
            } else {
                //---拆解key---
                byte[] raw = strAESKey.getBytes();
                SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
                //---使用 AES/CBC/PKCS7Padding---
                Cipher cipher = Cipher.getInstance(AESTYPE, "BC");
                cipher.init(Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec(iv));
                //---將字串轉換成字節陣列後加密--
                byte[] encrypted = cipher.doFinal(strPassword.getBytes());
                //---將加密好的字節陣列轉換成 Base64 字串 ---
                return new String(Base64.encodeToString(encrypted, Base64.DEFAULT));
            }
        } catch (Exception e) {
            return null;
        }

    }

    /**
     * Unlike Encrypt, reports a bad key or any failure, such as bad Base64 or bad padding, with an
     * empty string rather than null.
     */
    public static String Decrypt(String strPassword, String strAESKey) {
        try {
            if (strAESKey == null) {
                System.out.print("Key = null");
                return "";
            } else if (strAESKey.length() != 16) {
                System.out.print("Key != 16");
                return "";
            } else {
                //---拆解key---
                byte[] raw = strAESKey.getBytes();
                SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
                //---使用 AES/CBC/PKCS7Padding---
                Cipher cipher = Cipher.getInstance(AESTYPE, "BC");
                cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(iv));
                //---將字串先轉換成字節陣列再解密--
                byte[] decrypted = cipher.doFinal(Base64.decode(strPassword.getBytes(), Base64.DEFAULT));
                //---將解密好的字節陣列轉換成字串 ---
                return new String(decrypted);
            }
        } catch (Exception e) {
            return "";
        }

    }
}
