package kd.bos.entity.gray;

import kd.bos.dataentity.utils.StringUtils;

public class AppGroupUtils {
    /** An instance with an app group (system property appgroup) runs in a gray group. */
    public static boolean isGrayGroup() {
        return StringUtils.isNotBlank(getCurrentAppGroup());
    }

    public static String getCurrentAppGroup() {
        return System.getProperty("appgroup");
    }
}
