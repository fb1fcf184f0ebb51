package kd.bos.orm.query;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;

public class QFilterUtil {
    /** The values of an array, a collection or a single value, each once, in their order. */
    public static Object[] getWithoutDuplicateInValues(Object value) {
        Collection<?> values = value instanceof Collection ? (Collection<?>) value
                : value instanceof Object[] ? Arrays.asList((Object[]) value) : Collections.singleton(value);
        return new LinkedHashSet<>(values).toArray();
    }
}
