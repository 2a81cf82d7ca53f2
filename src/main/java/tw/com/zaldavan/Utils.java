/*
 * Static helpers for byte and text conversion, whole-file loading and network queries, with no
 * state shared between them. bytesToHex and getUTF8Bytes work on values in memory, and
 * loadFileAsString reads a file into a String, dropping a leading UTF-8 byte order mark.
 * getMACAddress, getIPAddress and isInPrivateNetwork each walk the network interface enumeration.
 * They swallow any exception and fall back to "" or true, as getUTF8Bytes falls back to null.
 * isInternetReachable makes a real HTTP request and blocks until it completes or fails.
 */
package tw.com.zaldavan;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.List;

import org.apache.http.conn.util.InetAddressUtils;

public class Utils {
    // Convert Byte Array to HEX String
    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for(int i=0; i < bytes.length; i++) {
            // Masking with 0xFF turns a signed byte into 0..255, so byte -1 becomes 255 and prints
            // as FF instead of FFFFFFFF.
            int v = bytes[i] & 0xFF;
            // Pads values below 16 so every byte gives exactly two digits: 10 gives "0A", {1, 171}
            // gives "01AB", and an empty array gives "".
            if(v < 16) { sb.append("0"); }
            sb.append(Integer.toHexString(v).toUpperCase());
        }

        return sb.toString();
    }

    // Get UTF-8 Encoding Byte Array
    public static byte[] getUTF8Bytes(String str) {
        try {
            // A null str throws NullPointerException, which the catch turns into a null return.
            return str.getBytes("UTF-8");
        } catch (Exception ex) {
            return null;
        }
    }

    // Load UTF-8 file content to String
    public static String loadFileAsString(String filePath) throws java.io.IOException{
        String rst = null;

        final int BUFFER_SIZE = 1024;

        // The stream is created before the try, so a missing file throws from the constructor and
        // there is nothing to close.
        BufferedInputStream f = new BufferedInputStream(new FileInputStream(filePath), BUFFER_SIZE);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(BUFFER_SIZE);
            byte[] buffer = new byte[BUFFER_SIZE];
            int bytesRead = 0;
            int total = 0;
            boolean bHasBOM = false;

            while ((bytesRead = f.read(buffer)) != -1) {
                // Only the first chunk, while total is still 0, is checked for the bytes EF BB BF.
                // Casting a signed byte to int sign-extends it, so 0xEF compares equal to
                // 0xFFFFFFEF.
                if((total == 0) &&
                        (((int)(buffer[0]) == 0xFFFFFFEF) && ((int)(buffer[1]) == 0xFFFFFFBB) && ((int)(buffer[2]) == 0xFFFFFFBF))) {
                    bHasBOM = true;
                    bytes.write(buffer, 3, bytesRead-3); // skip Byte Order Mark (BOM) header
                } else {
                    bytes.write(buffer, 0, bytesRead);
                }
                total += bytesRead;
            }

            // A file with a BOM is decoded as UTF-8. A file without one is decoded with the
            // platform default charset, so the result depends on the device settings.
            if(bHasBOM) {
                rst = new String(bytes.toByteArray(), "UTF-8");
            } else {
                rst = new String(bytes.toByteArray());
            }
        } finally {
            // A failure while closing is ignored, so it cannot replace an exception already thrown
            // by the read loop.
            try{ f.close(); }catch (Exception ex){}
        }

        return rst;
    }

    // If strIfName is null, then get the first successful mac address
    public static String getMACAddress(String strIfName){
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                // With a null name every interface is accepted, so the first one with a hardware
                // address wins. Otherwise only an interface whose name matches, ignoring case, is
                // considered.
                if((strIfName != null) && !intf.getName().equalsIgnoreCase(strIfName)) {
                    continue;
                }

                byte[] mac = intf.getHardwareAddress();
                if(mac == null)
                    continue; // skip interfaces without a hardware address

                StringBuilder buf = new StringBuilder();
                // Each byte becomes two uppercase hex digits and a colon, so {0x00, 0x1A, 0xFF}
                // builds "00:1A:FF:" before the trailing colon is removed.
                for (int idx=0; idx<mac.length; idx++)
                    buf.append(String.format("%02X:", mac[idx]));
                // An empty hardware address leaves the buffer empty and returns "".
                if (buf.length()>0) buf.deleteCharAt(buf.length()-1);
                return buf.toString();
            }
        } catch (Exception ex) {
        }
        // Reached when no interface matched, none had a hardware address, or the enumeration
        // threw.
        return "";

    }


    // If ipv4Only is true, then get the first IPv4 address, otherwise get the first IPv6 address
    public static String getIPAddress(boolean ipv4Only) {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());

            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());

                for (InetAddress addr : addrs) {
                    // Loopback addresses are skipped in both modes, and the first match in
                    // enumeration order is returned.
                    if (!addr.isLoopbackAddress()) {
                        // Uppercasing changes only the letters in IPv6 text, so fe80::1 becomes
                        // FE80::1.
                        String sAddr = addr.getHostAddress().toUpperCase();

                        boolean isIPv4 = InetAddressUtils.isIPv4Address(sAddr);

                        if(ipv4Only) {
                            if(isIPv4) return sAddr;
                        } else {
                            if(!isIPv4) {
                                int delim = sAddr.indexOf('%'); // drop IPv6 zone index suffix
                                // For example, "FE80::1%WLAN0" becomes "FE80::1", and an address
                                // without '%' is returned unchanged.
                                return delim<0 ? sAddr : sAddr.substring(0, delim);
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
        }

        // Also returned when no non-loopback address of the requested family exists.
        return "";
    }

    // Returns false only if a non-loopback, non-site-local IPv4 address is found
    public static boolean isInPrivateNetwork() {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());

            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress().toUpperCase();
                        boolean isIPv4 = InetAddressUtils.isIPv4Address(sAddr);
                        // Site-local IPv4 means the 10/8, 172.16/12 and 192.168/16 ranges. Any
                        // other non-loopback IPv4 address, such as a public or 169.254 link-local
                        // one, gives false, and IPv6 addresses are ignored.
                        if(isIPv4 && !addr.isSiteLocalAddress())
                            return false;
                    }
                }
            }
        } catch (Exception ex) {
        }

        // Also true when there are no IPv4 addresses at all or the enumeration fails.
        return true;
    }

    // Performs network I/O; call it off the main thread
    public static boolean isInternetReachable() {
        try {
            //make a URL to a known source
            URL url = new URL("http://www.google.com");

            //open a connection to that source
            HttpURLConnection urlConnect = (HttpURLConnection)url.openConnection();

            try {
                // getContent forces the request and reads the response. An InputStream result is
                // closed before disconnect releases the connection.
                Object content = urlConnect.getContent();
                if (content instanceof InputStream) {
                    ((InputStream) content).close();
                }
            } finally {
                urlConnect.disconnect();
            }


        } catch (UnknownHostException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        // True only when the content was fetched without any IOException, including the
        // UnknownHostException case handled above.
        return true;
    }
}
