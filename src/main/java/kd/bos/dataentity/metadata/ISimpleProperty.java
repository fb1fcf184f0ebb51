package kd.bos.dataentity.metadata;

/** A property held in a column of its type's table. */
public interface ISimpleProperty extends IDataEntityProperty {
}
