package kd.bos.dataentity.metadata;

/** Entry rows: its value is the list of the rows of its item type. */
public interface ICollectionProperty extends IDataEntityProperty {
    IDataEntityType getItemType();
}
