package kd.bos.session;

public class SystemPropertyUtils {
    /** The system property "tenantId.key", else "key". */
    public static String getProptyByTenant(String key, String tenantId) {
        return System.getProperty(tenantId + "." + key, System.getProperty(key));
    }
}
