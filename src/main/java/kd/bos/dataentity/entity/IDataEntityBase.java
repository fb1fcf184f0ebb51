/*
 * Gives an entity's primary key value; DynamicObject reads it from its values.
 */
package kd.bos.dataentity.entity;

public interface IDataEntityBase {
    Object getPkValue();
}
