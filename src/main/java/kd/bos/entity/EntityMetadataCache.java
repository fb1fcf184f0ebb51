/*
 * A process-wide registry of types by name, shared by every thread; register replaces a type of
 * the same name, and looking up an unknown name throws KDException.
 */
package kd.bos.entity;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

public class EntityMetadataCache {
    private static final Map<String, DynamicObjectType> types = new ConcurrentHashMap<>();

    public static void register(DynamicObjectType type) {
        types.put(type.getName(), type);
    }

    public static DynamicObjectType getDataEntityType(String name) {
        DynamicObjectType type = types.get(name);
        if (type == null) {
            throw new KDException(null, BosErrorCode.bOS, "unknown entity " + name);
        }
        return type;
    }

    /** A type of the same class with the pk and the named properties only, e.g. extend name "mat[name, number]". */
    public static DynamicObjectType getSubDataEntityType(String name, Set<String> properties) {
        DynamicObjectType sub = getDataEntityType(name).clone();
        // The pk survives by identity even when not named; a named entry property stays, with its
        // cloned item type left untrimmed.
        sub.getProperties().removeIf(p -> p != sub.getPrimaryKey() && !properties.contains(p.getName()));
        // TreeSet sorts the names, so {number, name} and {name, number} give one extend name and
        // so one cache key.
        sub.setExtendName(name + new TreeSet<>(properties));
        return sub;
    }
}
