/** Stand-in for the host platform's ORM string utility: true when the text holds a non-whitespace character. */
package kd.bos.orm.util;

public class StringUtils {

    public static boolean hasText(String str) {
        return str != null && !str.isBlank();
    }
}
