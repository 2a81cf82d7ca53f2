// Stand-in for the kobjects Base64 helper: hands on to java.util.Base64 (standard alphabet,
// padded, no line breaks).
package org.kobjects.base64;

public final class Base64 {

    private Base64() {
    }

    public static String encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }
}
