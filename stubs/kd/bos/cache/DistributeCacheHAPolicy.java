// Stand-in for the distributed cache's availability policy: the in-memory stand-in has one store, so it carries nothing.
package kd.bos.cache;

public class DistributeCacheHAPolicy {
}
