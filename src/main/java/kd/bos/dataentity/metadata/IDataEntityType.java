/*
 * Metadata of an entity: name, table alias, properties, primary key, and a cloning hook.
 */
package kd.bos.dataentity.metadata;

public interface IDataEntityType {
    String getName();

    /** The table that holds the rows. */
    String getAlias();

    void setAlias(String alias);

    DataEntityPropertyCollection getProperties();

    ISimpleProperty getPrimaryKey();

    Object clone() throws CloneNotSupportedException;
}
