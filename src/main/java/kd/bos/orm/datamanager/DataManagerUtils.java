/*
 * Gives a new JdbcDataManager per call; the type must be a DynamicObjectType or the cast throws.
 */
package kd.bos.orm.datamanager;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DataManagerUtils {
    public static IDataManager getDataManager(IDataEntityType type) {
        return new JdbcDataManager((DynamicObjectType) type);
    }
}
