/*
 * Runs SQL over JDBC and builds entity queries from it. query is the shared path: each call opens
 * a fresh connection, binds the parameters in order and reads every row into maps before closing,
 * and JdbcDataManager uses it for its own IN selects. queryDataSet turns an entity name, property
 * lists and filters into one SELECT on the type's table, checks each property name against the
 * type, and wraps the rows in a DataSet whose Rows give values by column position.
 */
package kd.bos.orm;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QFilterUtil;
import kd.bos.orm.query.WithEntityEntryDistinctable;

/**
 * Queries over JDBC on the database of the system property db.url.
 */
public class ORM {
    /**
     * Operators allowed besides "in"; the operator is written into the SQL text, so anything else
     * is refused before that.
     */
    private static final Set<String> COMPARES = Set.of("=", "<>", ">", ">=", "<", "<=", "like");

    public static ORM create() {
        return new ORM();
    }

    public static Connection getConnection() throws SQLException {
        // Without db.url this is an H2 in-memory database that DB_CLOSE_DELAY=-1 keeps alive while
        // the JVM runs.
        return DriverManager.getConnection(System.getProperty("db.url", "jdbc:h2:mem:bos;DB_CLOSE_DELAY=-1"));
    }

    /** Rows as maps from lower case column label to value. */
    public static List<Map<String, Object>> query(String sql, List<?> params) {
        try (Connection connection = getConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < params.size(); i++) {
                statement.setObject(i + 1, params.get(i));
            }
            List<Map<String, Object>> rows = new ArrayList<>();
            try (ResultSet rs = statement.executeQuery()) {
                ResultSetMetaData columns = rs.getMetaData();
                while (rs.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int c = 1; c <= columns.getColumnCount(); c++) {
                        // Lower-casing lets callers look up "id" even though H2 reports unquoted
                        // names in upper case, e.g. "ID".
                        row.put(columns.getColumnLabel(c).toLowerCase(), rs.getObject(c));
                    }
                    rows.add(row);
                }
            }
            return rows;
        } catch (SQLException e) {
            throw new KDException(e, BosErrorCode.bOS, e.getMessage());
        }
    }

    /** "?, ?, ?" for n values. */
    public static String marks(int n) {
        return String.join(", ", Collections.nCopies(n, "?"));
    }

    /** The head rows of entityName that match all filters; null filters are skipped, top < 0 takes all. */
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
                                String orderBy, int top, WithEntityEntryDistinctable distinctable) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityName);
        // Only whether distinctable is null matters. "WHERE 1 = 1" lets every condition below
        // start with " AND ".
        StringBuilder sql = new StringBuilder("SELECT ").append(distinctable != null ? "DISTINCT " : "")
                .append(columns(type, selectFields))
                .append(" FROM ").append(type.getAlias()).append(" WHERE 1 = 1");
        List<Object> params = new ArrayList<>();
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            if (filter == null) {
                continue;
            }
            // The filter itself goes first, then the list getNests(true) returns; each one becomes
            // its own AND condition.
            List<QFilter> all = filter.getNests(true);
            all.add(0, filter);
            for (QFilter f : all) {
                // The property is checked by column(), so an unknown or entry property throws.
                sql.append(" AND ").append(column(type, f.getProperty()));
                if ("in".equals(f.getCP()) && !f.isExpressValue()) {
                    // One mark per value, bound in order: three values give " IN (?, ?, ?)" and
                    // three parameters.
                    Object[] values = QFilterUtil.getWithoutDuplicateInValues(f.getValue());
                    sql.append(" IN (").append(marks(values.length)).append(')');
                    params.addAll(Arrays.asList(values));
                } else if (!COMPARES.contains(f.getCP())) {
                    throw new KDException(null, BosErrorCode.bOS, "unsupported compare " + f.getCP());
                } else if (f.isExpressValue()) {
                    // The express value names another property of the type, compared column to
                    // column.
                    sql.append(' ').append(f.getCP()).append(' ').append(column(type, (String) f.getValue()));
                } else {
                    sql.append(' ').append(f.getCP()).append(" ?");
                    params.add(f.getValue());
                }
            }
        }
        if (orderBy != null) {
            // Each comma part must be a bare property name, so e.g. "number desc" throws as
            // unknown.
            sql.append(" ORDER BY ").append(columns(type, orderBy));
        }
        // A top of 0 gives LIMIT 0 and no rows; a negative top reads all.
        if (top >= 0) {
            sql.append(" LIMIT ").append(top);
        }
        List<Row> rows = new ArrayList<>();
        for (Map<String, Object> row : query(sql.toString(), params)) {
            // The map keeps select order, so with fields "id, name" Row.get(0) reads id and get(1)
            // reads name.
            List<Object> values = new ArrayList<>(row.values());
            rows.add(values::get);
        }
        return new DataSet(rows);
    }

    /** The columns of a comma-separated list of properties. */
    private static String columns(DynamicObjectType type, String properties) {
        return Arrays.stream(properties.split(",")).map(p -> column(type, p.trim())).collect(Collectors.joining(", "));
    }

    private static String column(DynamicObjectType type, String property) {
        for (IDataEntityProperty p : type.getProperties()) {
            // Names match exactly, case included; entry properties have no column, so naming one
            // throws below.
            if (p.getName().equals(property) && !(p instanceof ICollectionProperty)) {
                return property;
            }
        }
        throw new KDException(null, BosErrorCode.bOS, "unknown property " + property + " of " + type.getName());
    }
}
