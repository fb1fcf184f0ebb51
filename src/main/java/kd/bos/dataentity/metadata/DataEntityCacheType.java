package kd.bos.dataentity.metadata;

public enum DataEntityCacheType {
    /** Readers of the cache get the cached instance itself. */
    Share,
    /** Readers of the cache get a copy. */
    NoShare
}
