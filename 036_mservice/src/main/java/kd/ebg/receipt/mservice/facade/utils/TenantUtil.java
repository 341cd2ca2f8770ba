/*
 * Decides whether a customer runs in test mode from the Spring profiles: a profile named prod,
 * matched in any letter case among the active ones or, when none are active, the default ones,
 * forces false.
 */
package kd.ebg.receipt.mservice.facade.utils;

import java.util.Objects;

import org.springframework.core.env.Environment;

public final class TenantUtil {

    /**
     * Shared static state rewritten by every containProfile call; it is null until the first call.
     */
    private static String[] usedProfiles;

    public static boolean isTestMode(String customerNo,Environment environment) {

        boolean prod = containProfile("prod",environment);
        if (prod) {
            return false;
        }

        boolean testMode = false;
        String envStatus = null;

        if (Objects.nonNull(envStatus)) {
            testMode = Objects.equals("Testing", envStatus);
        }
        return testMode;
    }

    private static void init(Environment env) {
        String[] profiles = env.getActiveProfiles();
        // No active profiles means Spring's default profiles are checked instead.
        if (profiles.length == 0) {
            profiles = env.getDefaultProfiles();
        }
        usedProfiles = profiles;
    }

    private static boolean containProfile(String profile,Environment environment) {
        // Refreshes the cached profiles from the passed environment on each call, so the answer
        // follows that environment; init is private and nothing else fills the array.
        init(environment);
        if (Objects.nonNull(usedProfiles) && usedProfiles.length > 0) {
            for (String p : usedProfiles) {
                if (p.equalsIgnoreCase(profile)) {
                    return true;
                }
            }
        }
        return false;
    }

}
