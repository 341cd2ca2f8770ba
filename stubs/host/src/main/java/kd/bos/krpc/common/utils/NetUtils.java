/** Stand-in for the host platform's network utility: the local host's IP address. */
package kd.bos.krpc.common.utils;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class NetUtils {

    public static String getLocalHost() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            return "127.0.0.1";
        }
    }
}
