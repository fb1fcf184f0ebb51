package kd.bos.cache;

public class CacheConfigInfo {
    int timeout;
    int maxMemSize;

    /** Seconds an entry lives after it is put. */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /** Entries kept; the oldest go beyond it. */
    public void setMaxMemSize(int maxMemSize) {
        this.maxMemSize = maxMemSize;
    }
}
