package kd.bos.orm.datamanager;

import kd.bos.dataentity.entity.DynamicObject;

public interface IDataManager {
    /** The first entry row read for each head, 0-based. */
    void setStartRowIndex(int startRowIndex);

    /** At most this many entry rows for each head; 0 reads all. */
    void setPageSize(int pageSize);

    void setSelectHeadOnly(boolean selectHeadOnly);

    /** The object of the pk, or null when it has no row. */
    Object read(Object pk);

    /** The objects of the pks that have rows, in the order of the pks. */
    DynamicObject[] read(Object[] pks);
}
