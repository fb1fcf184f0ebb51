/*
 * Load walks the type's properties: an entry property gathers the entry rows of all given objects
 * and recurses into its item type, and a reference property resolves the pks of all objects at
 * once through read. read takes hits from DataEntityCacheManager, reads the misses with the type's
 * data manager and caches them, so a RequestContext must be set on the thread. References are
 * swapped in with set, so change states stay as they were.
 */
package kd.bos.orm.datamanager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicReferenceProperty;

/**
 * Replaces the references of objects and of their entry rows, which hold a pk alone, with the
 * full referenced objects from the cache, reading the misses from the database.
 */
public class CachedLoadReferenceObjectManager {
    private final IDataEntityType type;

    /** No caller passes true for the flag, and nothing is done for it. */
    public CachedLoadReferenceObjectManager(IDataEntityType type, boolean flag) {
        this.type = type;
    }

    public void Load(Object[] dataEntities) {
        load(type, Arrays.asList(dataEntities));
    }

    private static void load(IDataEntityType type, List<?> objects) {
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof ICollectionProperty) {
                // Rows from all objects are gathered, so each entry level costs one pass, not one
                // per object.
                List<Object> rows = new ArrayList<>();
                for (Object object : objects) {
                    List<?> entryRows = (List<?>) property.getValueFast(object);
                    if (entryRows != null) {
                        rows.addAll(entryRows);
                    }
                }
                load(((ICollectionProperty) property).getItemType(), rows);
            } else if (property instanceof DynamicReferenceProperty) {
                // Null references are skipped and a repeated pk is read once; with no references,
                // no query runs.
                Map<String, DynamicObject> full = read(((DynamicReferenceProperty) property).getReferenceType(),
                        objects.stream().map(o -> (DynamicObject) property.getValueFast(o)).filter(Objects::nonNull)
                                .map(DynamicObject::getPkValue).distinct().toArray());
                for (Object object : objects) {
                    DynamicObject reference = (DynamicObject) property.getValueFast(object);
                    if (reference != null) {
                        ((DynamicObject) object).set(property.getName(), full.getOrDefault(reference.getPkValue().toString(), reference));
                    }
                }
            }
        }
    }

    private static Map<String, DynamicObject> read(DynamicObjectType type, Object[] pks) {
        DataEntityCacheManager cacheManager = new DataEntityCacheManager(type);
        Map<Object, Object> cached = cacheManager.get(pks);
        Map<String, DynamicObject> full = new HashMap<>();
        cached.forEach((pk, object) -> full.put(pk.toString(), (DynamicObject) object));
        // Misses are the pks absent from the hits; e.g. pks [1, 2, 3] with 2 cached give [1, 3].
        Object[] misses = Arrays.stream(pks).filter(pk -> !cached.containsKey(pk)).toArray();
        if (misses.length > 0) {
            DynamicObject[] read = DataManagerUtils.getDataManager(type).read(misses);
            // Stored so that later loads of these pks hit the cache.
            cacheManager.put(read);
            for (DynamicObject object : read) {
                full.put(object.getPkValue().toString(), object);
            }
        }
        return full;
    }
}
