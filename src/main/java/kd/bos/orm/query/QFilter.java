package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A condition on a property: its value is compared by cp ("=", "in", ...); nests are joined with
 * "and".
 */
public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final boolean expressValue;
    private final List<QFilter> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this(property, cp, value, false);
    }

    /** With isExpressValue the value names another property, compared column to column. */
    public QFilter(String property, String cp, Object value, boolean isExpressValue) {
        this.property = property;
        this.cp = cp;
        this.value = value;
        this.expressValue = isExpressValue;
    }

    public QFilter and(QFilter filter) {
        nests.add(filter);
        return this;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public boolean isExpressValue() {
        return expressValue;
    }

    /** The filters joined to this one; with recursive, those joined to them too. */
    public List<QFilter> getNests(boolean recursive) {
        List<QFilter> result = new ArrayList<>();
        for (QFilter nest : nests) {
            result.add(nest);
            if (recursive) {
                result.addAll(nest.getNests(true));
            }
        }
        return result;
    }

    @Override
    public String toString() {
        Object shown = value instanceof Object[] ? Arrays.asList((Object[]) value) : value;
        StringBuilder sb = new StringBuilder(property).append(' ').append(cp).append(' ');
        sb.append(expressValue ? shown : "'" + shown + "'");
        for (QFilter nest : nests) {
            sb.append(" and ").append(nest);
        }
        return sb.toString();
    }
}
