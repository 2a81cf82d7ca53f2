/*
 * Encrypts and decrypts byte arrays of any length with RSA and PKCS#1 v1.5 padding by cutting them
 * into blocks that fit the key. Each encrypted block is as long as the modulus in bytes, which is
 * why decryptByRSA reads blocks of that full size.
 */
package npa.as.util.helper;

import java.io.ByteArrayOutputStream;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAKey;

import javax.crypto.Cipher;

public class BGRSAHelper {
    //加密
    public static byte[] encryptByRSA(byte[] data, PublicKey publicKey) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");

            cipher.init(Cipher.ENCRYPT_MODE, publicKey);//設置公鑰

            // 分段加密
            int offSet = 0;
            byte[] cache;
            ByteArrayOutputStream out = new ByteArrayOutputStream(1024);//設置輸出
            // 對數據分段加密
            int i = 0;
            // PKCS#1 v1.5 padding takes 11 bytes, so a 2048-bit key gives 256 - 11 = 245 plaintext
            // bytes per block; 500 bytes go out as blocks of 245, 245 and 10, giving 768 bytes of
            // ciphertext.
            int maxBlock = (((RSAKey) publicKey).getModulus().bitLength() + 7) / 8 - 11;
            // Empty data skips the loop and yields an empty array.
            while (offSet < data.length) {
                cache = cipher.doFinal(data, offSet, data.length - offSet > maxBlock ? maxBlock : data.length - offSet);//對輸入資料加密
                out.write(cache);//加密後寫入

                i = i + 1;
                offSet = i * maxBlock;
            }
            return out.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            return new byte[]{};
        }
    }

    //解密
    public static byte[] decryptByRSA(byte[] data, PrivateKey priKey) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, priKey);
            byte[] cache;

            // 分段解密
            int offSet = 0;
            int i = 0;
            // No padding allowance here, because each encrypted block fills the whole modulus; the
            // 768-byte example splits into three 256-byte blocks.
            int maxBlock = (((RSAKey) priKey).getModulus().bitLength() + 7) / 8;
            while (data.length - offSet > 0) {
                cache = cipher.doFinal(data, offSet, data.length - offSet > maxBlock ? maxBlock : data.length - offSet);
                out.write(cache);

                i = i + 1;
                offSet = i * maxBlock;
            }
            return out.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            return new byte[]{};
        }
    }

}
