/*
 * String helpers: join renders nulls as "null", and isNotBlank is false for null, empty and
 * whitespace-only text.
 */
package kd.bos.dataentity.utils;

import java.util.Arrays;
import java.util.stream.Collectors;

public class StringUtils {
    public static String join(Object[] values, String separator) {
        return Arrays.stream(values).map(String::valueOf).collect(Collectors.joining(separator));
    }

    public static boolean isNotBlank(String value) {
        return value != null && !value.isBlank();
    }
}
