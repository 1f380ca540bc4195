/*
 * Reports whether a string is null, empty, or made only of characters that trim() strips.
 */
package app.util;

import java.util.regex.Pattern;

public class StringUtils {

    static {
        Pattern.compile("\\$\\{(.*?)\\}");
    }

    public static boolean isBlank(String string) {
        return string == null || string.trim().isEmpty();
    }

}
