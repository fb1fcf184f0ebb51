// Stand-in for a span of the trace collector: a realtime span (system property trace.realtime=true)
// writes its tags to the log when it fires, instead of sending them to the collector.
package kd.bos.dataentity.trace;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class EntityTraceSpan implements AutoCloseable {
    private static final Log log = LogFactory.getLog(EntityTraceSpan.class);
    private final String name;
    private final Map<String, String> tags = new LinkedHashMap<>();

    EntityTraceSpan(String name) {
        this.name = name;
    }

    public boolean isRealtime() {
        return Boolean.getBoolean("trace.realtime");
    }

    public void addTag(String key, String value) {
        tags.put(key, value);
    }

    public void addLocaleTag(String key, Object[] values) {
        tags.put(key, Arrays.toString(values));
    }

    public void fireEvent(Object event) {
        log.info("span {} {}", name, tags);
    }

    @Override
    public void close() {
        // Nothing is held open: a fired span has already been written.
    }
}
