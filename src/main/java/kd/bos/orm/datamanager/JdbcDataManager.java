/*
 * read selects the heads by id in one IN query and builds each with create. Then, for each entry
 * property, it selects every head's entry rows in one more query and hangs the paged list on its
 * head. The paging values and the head-only flag belong to this instance and apply to every read
 * made after they are set.
 */
package kd.bos.orm.datamanager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicReferenceProperty;
import kd.bos.orm.ORM;

/**
 * Reads a type's rows from its table (its alias) and its entry rows from the entry tables, whose
 * column parentid holds the head's id.
 */
class JdbcDataManager implements IDataManager {
    private static final String LINK = "parentid";
    private final DynamicObjectType type;
    /**
     * The defaults read every entry row from the first: start 0, page size 0, entries included.
     */
    private int startRowIndex;
    private int pageSize;
    private boolean selectHeadOnly;

    JdbcDataManager(DynamicObjectType type) {
        this.type = type;
    }

    @Override
    public void setStartRowIndex(int startRowIndex) {
        this.startRowIndex = startRowIndex;
    }

    @Override
    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    @Override
    public void setSelectHeadOnly(boolean selectHeadOnly) {
        this.selectHeadOnly = selectHeadOnly;
    }

    @Override
    public Object read(Object pk) {
        DynamicObject[] objects = read(new Object[]{pk});
        return objects.length == 0 ? null : objects[0];
    }

    @Override
    public DynamicObject[] read(Object[] pks) {
        // Heads are keyed by pk string, because the driver's number class need not match the pks
        // passed in.
        Map<String, DynamicObject> heads = new HashMap<>();
        for (Map<String, Object> row : select(type, "id", pks)) {
            DynamicObject head = create(type, row);
            heads.put(String.valueOf(head.getPkValue()), head);
        }
        // No entry queries run when only heads are wanted or none were found.
        if (!selectHeadOnly && !heads.isEmpty()) {
            for (ICollectionProperty entry : type.getProperties().getCollectionProperties(true)) {
                DynamicObjectType itemType = (DynamicObjectType) entry.getItemType();
                Map<String, List<DynamicObject>> rows = new LinkedHashMap<>();
                // Each head gets a list before rows come in, so a head without entry rows gets an
                // empty one.
                heads.keySet().forEach(pk -> rows.put(pk, new ArrayList<>()));
                for (Map<String, Object> row : select(itemType, LINK, heads.keySet().toArray())) {
                    // The parentid value is matched as a string against the head pks.
                    rows.get(String.valueOf(row.get(LINK))).add(create(itemType, row));
                }
                // Paging runs in memory per head after all rows are read: start 1 and page size 2
                // over [a, b, c, d] keep [b, c].
                rows.forEach((pk, all) -> heads.get(pk).set(entry.getName(), all.stream().skip(startRowIndex)
                        .limit(pageSize > 0 ? pageSize : Long.MAX_VALUE).collect(Collectors.toList())));
            }
        }
        // The result follows the pks: nulls and pks without rows drop out, and distinct removes a
        // repeated pk's head, which is the same instance; [3, 1, 3, 9] with no row for 9 gives
        // heads 3 and 1.
        return Arrays.stream(pks).filter(Objects::nonNull).map(pk -> heads.get(pk.toString()))
                .filter(Objects::nonNull).distinct().toArray(DynamicObject[]::new);
    }

    private static List<Map<String, Object>> select(DynamicObjectType type, String column, Object[] values) {
        // The alias and column go into the SQL text; only the values are bound, one mark each.
        String sql = "SELECT * FROM " + type.getAlias() + " WHERE " + column + " IN (" + ORM.marks(values.length) + ") ORDER BY id";
        return ORM.query(sql, Arrays.asList(values));
    }

    /** A reference holds an object of the referenced type with its pk alone. */
    private static DynamicObject create(DynamicObjectType type, Map<String, Object> row) {
        DynamicObject object = type.createInstance();
        for (IDataEntityProperty property : type.getProperties()) {
            // Columns are found by lower-case property name, matching ORM.query's lower-case
            // labels.
            Object value = row.get(property.getName().toLowerCase());
            // Entry properties are left for read to fill; a null reference column leaves the
            // reference unset, so it reads as null.
            if (property instanceof DynamicReferenceProperty && value != null) {
                DynamicObjectType referenceType = ((DynamicReferenceProperty) property).getReferenceType();
                DynamicObject reference = referenceType.createInstance();
                reference.set(referenceType.getPrimaryKey().getName(), value);
                object.set(property.getName(), reference);
            } else if (property instanceof ISimpleProperty) {
                object.set(property.getName(), value);
            }
        }
        return object;
    }
}
