/*
 * Base for properties kept in a DynamicObject's value map under the property's name; each accessor
 * casts the entity, so other entity classes throw ClassCastException.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public abstract class DynamicProperty implements IDataEntityProperty {
    private final String name;

    protected DynamicProperty(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Object getValue(Object dataEntity) {
        return ((DynamicObject) dataEntity).get(name);
    }

    @Override
    public void setValue(Object dataEntity, Object value) {
        DynamicObject object = (DynamicObject) dataEntity;
        object.set(name, value);
        // The flag covers the whole object, and nothing here turns it back off.
        object.getDataEntityState().setChanged(true);
    }

    @Override
    public Object getValueFast(Object dataEntity) {
        return getValue(dataEntity);
    }
}
