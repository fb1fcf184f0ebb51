/*
 * Describes a dynamic entity by its name, table alias, property list, primary key and optional
 * extend name, and makes DynamicObjects bound to it. EntityMetadataCache clones a registered type
 * and trims the clone's list to build sub types, which are told apart by extend name. Simple and
 * reference property objects stay shared between a type and its clones.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.DataEntityCacheType;
import kd.bos.dataentity.metadata.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;

public class DynamicObjectType implements IDataEntityType, Cloneable {
    private final String name;
    private String alias;
    /**
     * Null until set; DataEntityCacheManager keys its cache maps by the extend name, so sub types
     * with different property sets keep their cached objects apart.
     */
    private String extendName;
    /**
     * Not final because clone gives each copy a list of its own.
     */
    private DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private ISimpleProperty primaryKey;
    private DataEntityCacheType cacheType = DataEntityCacheType.NoShare;

    public DynamicObjectType(String name, String alias) {
        this.name = name;
        this.alias = alias;
    }

    @Override
    public String getName() {
        return name;
    }

    /** The name that tells this selection of properties apart; a full type's is its name. */
    public String getExtendName() {
        return extendName == null ? name : extendName;
    }

    public void setExtendName(String extendName) {
        this.extendName = extendName;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    @Override
    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public void addProperties(IDataEntityProperty... added) {
        Collections.addAll(properties, added);
    }

    @Override
    public ISimpleProperty getPrimaryKey() {
        return primaryKey;
    }

    /** Adds the property and makes it the primary key. */
    public void setPrimaryKey(DynamicSimpleProperty primaryKey) {
        this.primaryKey = primaryKey;
        // Each call appends the property again, so set the primary key once.
        properties.add(primaryKey);
    }

    public DataEntityCacheType getCacheType() {
        return cacheType;
    }

    public void setCacheType(DataEntityCacheType cacheType) {
        this.cacheType = cacheType;
    }

    public DynamicObject createInstance() {
        return new DynamicObject(this);
    }

    /** Copies the properties and the entry types, so a copy's aliases change apart from this. */
    @Override
    public DynamicObjectType clone() {
        try {
            // Object.clone copies the fields as they are, so the primary key is the same object,
            // which keeps identity checks against getPrimaryKey() working on the copy's list.
            DynamicObjectType copy = (DynamicObjectType) super.clone();
            copy.properties = new DataEntityPropertyCollection();
            for (IDataEntityProperty property : properties) {
                // Entry item types are cloned in turn, so nested entries are copied to any depth;
                // every other property is the same object as here.
                copy.properties.add(property instanceof DynamicCollectionProperty
                        ? new DynamicCollectionProperty(property.getName(), ((DynamicCollectionProperty) property).getItemType().clone())
                        : property);
            }
            return copy;
        } catch (CloneNotSupportedException e) {
            // Unreachable in practice, since the class implements Cloneable; wrapped as unchecked.
            throw new IllegalStateException(e);
        }
    }
}
