/*
 * Caches the Spring profiles in use so later code can ask whether a profile, such as single, is
 * enabled.
 */
package kd.ebg.receipt.mservice.boot.utils;

import java.util.Objects;

import org.springframework.core.env.Environment;

public final class DefaultProfileUtil {

    /**
     * Starts empty, so containProfile answers false for every name until init has run.
     */
    private static String[] usedProfiles = new String[0];

    public static void init(Environment env) {
        String[] profiles = env.getActiveProfiles();
        // With no active profiles, Spring's default profiles are used instead.
        if (profiles.length == 0) {
            profiles = env.getDefaultProfiles();
        }
        usedProfiles = profiles;
    }

    public static boolean containProfile(String profile) {
       if(Objects.nonNull(usedProfiles) && usedProfiles.length>0) {
           for (String p : usedProfiles) {
               // Matching ignores case, so SINGLE and single count as the same profile.
               if (p.equalsIgnoreCase(profile)) {
                   return true;
               }
           }
       }
        return false;
    }



    public static boolean isSingleProfile() {
        return containProfile("single");
    }

}
