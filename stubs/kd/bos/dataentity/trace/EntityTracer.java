// Stand-in for the trace collector's client: spans go to the log (see EntityTraceSpan).
package kd.bos.dataentity.trace;

public class EntityTracer {
    public static EntityTraceSpan create(String type, String method) {
        return new EntityTraceSpan(type + "." + method);
    }
}
