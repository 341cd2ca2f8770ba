/** Stand-in for the host platform's resource manager: returns the given text, formatted with its args when any are given. */
package kd.bos.dataentity.resource;

public class ResManager {

    /**
     * The resId and module are ignored here, unlike the host platform, which looks up the
     * translated text.
     */
    public static String loadKDString(String text, String resId, String module, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        return String.format(text, args);
    }
}
