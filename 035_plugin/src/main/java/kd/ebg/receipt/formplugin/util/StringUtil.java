package kd.ebg.receipt.formplugin.util;

import java.util.Objects;
import java.util.regex.Pattern;

/**
 * Null-safe string checks of the form plugins, and the checks of the alert phone numbers and
 * e-mail addresses.
 */
public class StringUtil {

    /**
     * A mainland China mobile number: 11 digits, "1" then 3 to 9.
     */
    private static final Pattern CHINA_PHONE = Pattern.compile("^1[3-9]\\d{9}$");

    private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");

    /**
     * Whitespace-only text counts as not empty here.
     */
    public static boolean isNullOrEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public static boolean isNotNil(String str) {
        return !isNullOrEmpty(str);
    }

    public static boolean equals(String str1, String str2) {
        return Objects.equals(str1, str2);
    }

    public static boolean isChinaPhoneLegal(String phone) {
        return phone != null && CHINA_PHONE.matcher(phone).matches();
    }

    public static boolean isEmail(String email) {
        return email != null && EMAIL.matcher(email).matches();
    }
}
