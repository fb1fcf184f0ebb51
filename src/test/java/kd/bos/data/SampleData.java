/*
 * Builds everything the tests read. It sets the request context for tenant t1 and the given
 * account, recreates the tables and rows through ORM's connection, and registers the types over
 * them. setUp replaces the static type fields each time, so tests call it before using them. The
 * helpers run SQL with bound parameters, collect the pks of entry rows, and capture what is
 * written to standard error.
 */
package kd.bos.data;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.DataEntityCacheType;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicReferenceProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;

/**
 * The caller's part: a request context, tables and rows made with JDBC, and registered types.
 * Units (shared in the cache) and materials are base data; an order is a bill with an entry; the
 * form meta is a gray meta entity with gray tables for app group g1.
 */
public class SampleData {
    static BasedataEntityType unit;
    static BasedataEntityType material;
    static BillEntityType order;
    static DynamicObjectType formMeta;
    /**
     * Kept as a field so tests can call setValue on a unit object directly. It is created once and
     * reused by every setUp.
     */
    static DynamicSimpleProperty unitName = new DynamicSimpleProperty("name");

    /** Makes the rows anew; a new account id gives the caller caches of its own. */
    static void setUp(String accountId) throws SQLException {
        // Set first so that every later step runs under tenant t1 and this account.
        RequestContext.set(new RequestContext("t1", accountId));
        // Drops every object left by the previous run, so each setUp starts from the same rows.
        execute("DROP ALL OBJECTS");
        execute("CREATE TABLE t_bd_unit (id BIGINT PRIMARY KEY, number VARCHAR(20), name VARCHAR(50))");
        execute("CREATE TABLE t_bd_material (id BIGINT PRIMARY KEY, number VARCHAR(20), name VARCHAR(50), unit BIGINT)");
        execute("CREATE TABLE t_pur_order (id BIGINT PRIMARY KEY, billno VARCHAR(20), unit BIGINT)");
        execute("CREATE TABLE t_pur_orderentry (id BIGINT PRIMARY KEY, parentid BIGINT, material BIGINT, qty INT)");
        // The normal and g1 gray copies share one layout; replace turns t_meta_form into
        // t_meta_formentry and t_meta_form_g1 into t_meta_formentry_g1.
        for (String table : new String[]{"t_meta_form", "t_meta_form_g1"}) {
            execute("CREATE TABLE " + table + " (id BIGINT PRIMARY KEY, number VARCHAR(50))");
            execute("CREATE TABLE " + table.replace("form", "formentry") + " (id BIGINT PRIMARY KEY, parentid BIGINT, fieldkey VARCHAR(50))");
        }
        insert("t_bd_unit", 3, 1L, "pcs", "Piece", 2L, "kg", "Kilogram");
        // Material 12 has a null unit, which leaves its reference empty.
        insert("t_bd_material", 4, 10L, "M010", "Bolt", 1L, 11L, "M011", "Flour", 2L, 12L, "M012", "Nut", null);
        insert("t_pur_order", 3, 100L, "PO-100", 1L, 101L, "PO-101", null);
        // Order 100 has entry rows 1000 to 1002, and order 101 has only 1003.
        insert("t_pur_orderentry", 4, 1000L, 100L, 10L, 5, 1001L, 100L, 11L, 7, 1002L, 100L, 12L, 9, 1003L, 101L, 10L, 1);
        insert("t_meta_form", 2, 200L, "form_a", 201L, "form_b");
        insert("t_meta_formentry", 3, 2000L, 200L, "a_key", 2010L, 201L, "b_key");
        // The gray table gives 201 a new row and adds 202, which has no normal row.
        insert("t_meta_form_g1", 2, 201L, "form_b_gray", 202L, "form_c_gray");
        insert("t_meta_formentry_g1", 3, 2011L, 201L, "b_key_gray", 2020L, 202L, "c_key_gray");

        unit = define(new BasedataEntityType("bd_unit", "t_bd_unit"), new DynamicSimpleProperty("number"), unitName);
        // Only units get the Share cache type; the other types keep their default.
        unit.setCacheType(DataEntityCacheType.Share);
        material = define(new BasedataEntityType("bd_material", "t_bd_material"), new DynamicSimpleProperty("number"),
                new DynamicSimpleProperty("name"), new DynamicReferenceProperty("unit", unit));
        DynamicObjectType orderEntry = define(new DynamicObjectType("pur_orderentry", "t_pur_orderentry"),
                new DynamicReferenceProperty("material", material), new DynamicSimpleProperty("qty"));
        order = define(new BillEntityType("pur_order", "t_pur_order"), new DynamicSimpleProperty("billno"),
                new DynamicReferenceProperty("unit", unit), new DynamicCollectionProperty("entries", orderEntry));
        DynamicObjectType formEntry = define(new DynamicObjectType("bos_formmetaentry", "t_meta_formentry"),
                new DynamicSimpleProperty("fieldkey"));
        formMeta = define(new DynamicObjectType("bos_formmeta", "t_meta_form"), new DynamicSimpleProperty("number"),
                new DynamicCollectionProperty("fields", formEntry));
    }

    /**
     * Gives each type the pk property id first, then the given properties in order, and registers
     * the type in EntityMetadataCache before returning it.
     */
    private static <T extends DynamicObjectType> T define(T type, IDataEntityProperty... properties) {
        type.setPrimaryKey(new DynamicSimpleProperty("id"));
        type.addProperties(properties);
        EntityMetadataCache.register(type);
        return type;
    }

    /** Inserts the values, so many columns a row. */
    static void insert(String table, int columns, Object... values) throws SQLException {
        // values holds rows back to back: with columns 3, values 0 to 2 form the first row and 3
        // to 5 the next. If the length is not a multiple of columns, copyOfRange pads the last row
        // with nulls.
        for (int i = 0; i < values.length; i += columns) {
            Object[] row = Arrays.copyOfRange(values, i, i + columns);
            // The values are bound as statement parameters, not written into the SQL text.
            execute("INSERT INTO " + table + " VALUES (" + ORM.marks(columns) + ")", row);
        }
    }

    static void execute(String sql, Object... params) throws SQLException {
        // Opens a new connection for each statement; try-with-resources closes both.
        try (Connection connection = ORM.getConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                // JDBC parameter indexes count from 1.
                statement.setObject(i + 1, params[i]);
            }
            statement.execute();
        }
    }

    /** The pks of an object's entry rows. */
    static List<Object> entryIds(DynamicObject object, String entry) {
        // Throws NullPointerException when the entry is null, as it is after a head-only load.
        return ((List<?>) object.get(entry)).stream().map(row -> ((DynamicObject) row).getPkValue()).collect(Collectors.toList());
    }

    /** What the slf4j log wrote to standard error while the call ran. */
    static String logOf(Runnable call) {
        // Standard error is swapped for an autoflushing buffer while the call runs, and the
        // finally block restores it even if the call throws.
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setErr(new PrintStream(out, true));
        try {
            call.run();
        } finally {
            System.setErr(err);
        }
        return out.toString();
    }
}
