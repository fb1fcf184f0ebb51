/*
 * A DynamicObjectType for bills, adding nothing beyond its constructor.
 */
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class BillEntityType extends DynamicObjectType {
    public BillEntityType(String name, String alias) {
        super(name, alias);
    }
}
