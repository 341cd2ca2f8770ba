/*
 * Returns the local host address string through the krpc NetUtils helper.
 */
package kd.ebg.receipt.common.utils;

import kd.bos.krpc.common.utils.NetUtils;

public class NetUtil {

    public static String getLocalhostStr() {
        return NetUtils.getLocalHost();
    }
}
