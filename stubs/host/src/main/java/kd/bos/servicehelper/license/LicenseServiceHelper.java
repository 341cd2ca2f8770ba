/** Stand-in for the host platform's licence server: it holds no licence, so it always refuses (no product info, no group, zero count). */
package kd.bos.servicehelper.license;

import java.util.Collections;
import java.util.Date;
import java.util.Map;

public class LicenseServiceHelper {

    public static Map<String, String> getProductInfo() {
        return Collections.emptyMap();
    }

    public static Map<String, Date> getGroupTimeRange(Long groupId) {
        return Collections.emptyMap();
    }

    public static int getTotalNumber(String groupId) {
        return 0;
    }

    public static String getProductVersion() {
        return null;
    }
}
