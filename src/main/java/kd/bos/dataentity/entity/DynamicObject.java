/*
 * An entity instance holding values by property name, its type and its change state; names are not
 * checked against the type, and a name never set reads as null.
 */
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject implements IDataEntityBase {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private final DataEntityState state = new DataEntityState();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    @Override
    public Object getPkValue() {
        // Reads the value under the primary key's name, so the type must have a primary key; e.g.
        // pk property "id" set to 5 gives 5.
        return get(type.getPrimaryKey().getName());
    }

    public Object get(String name) {
        return values.get(name);
    }

    /** Sets a value as loaded, leaving the state as it is; a property's setValue marks it changed. */
    public void set(String name, Object value) {
        values.put(name, value);
    }
}
