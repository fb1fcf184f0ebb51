/*
 * Checks the database-reading jobs against the rows SampleData writes: single and paged loads,
 * head-only loads, loads of several pks, gray tables for app group g1, realtime trace tags and ORM
 * filter queries. Each test starts from tables rebuilt under account id db. tearDown clears the
 * two system properties a test may set, so that neither leaks into the next test.
 */
package kd.bos.data;

import static kd.bos.data.SampleData.entryIds;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithEntityEntryDistinctable;

public class DatabaseReadTest {
    @Before
    public void setUp() throws Exception {
        SampleData.setUp("db");
    }

    @After
    public void tearDown() {
        System.clearProperty("appgroup");
        System.clearProperty("trace.realtime");
    }

    @Test
    public void loadSingleReadsHeadAndAllEntryRowsByLongOrTextPk() {
        DynamicObject order = BusinessDataReader.loadSingle(100L, SampleData.order);
        assertEquals("PO-100", order.get("billno"));
        // The entry rows come back in pk order 1000, 1001, 1002, and the text pk "100" read
        // through read gives the same rows.
        assertEquals(List.of(1000L, 1001L, 1002L), entryIds(order, "entries"));
        assertEquals(List.of(1000L, 1001L, 1002L), entryIds((DynamicObject) BusinessDataReader.read("100", SampleData.order, false), "entries"));
        // There is no row for 999, so the expected result is null rather than an empty object.
        assertNull(BusinessDataReader.loadSingle(999L, SampleData.order));
    }

    @Test
    public void loadSinglePagesEntryRows() {
        // These expectations treat the arguments as start 1 and limit 1: skipping row 1000 and
        // taking one row leaves 1001. A limit of 0 takes all the remaining rows, 1001 and 1002.
        assertEquals(List.of(1001L), entryIds(BusinessDataReader.loadSingle(100L, SampleData.order, 1, 1), "entries"));
        assertEquals(List.of(1001L, 1002L), entryIds(BusinessDataReader.loadSingle(100L, SampleData.order, 1, 0), "entries"));
    }

    @Test
    public void loadHeadReadsNoEntryRows() {
        DynamicObject head = BusinessDataReader.loadHead(100L, SampleData.order);
        assertEquals("PO-100", head.get("billno"));
        assertNull(head.get("entries"));
    }

    @Test
    public void loadKeepsThePksOrderAndLeavesOutPksWithoutRows() {
        // The pks are "101" as text, 999 without a row, and 100. The result keeps the callers'
        // order, 101 then 100, and leaves out 999.
        Object[] orders = BusinessDataReader.load(new Object[]{"101", 999L, 100L}, SampleData.order);
        assertEquals(List.of(101L, 100L), Arrays.stream(orders).map(o -> ((DynamicObject) o).getPkValue()).collect(Collectors.toList()));
        DynamicObject[] paged = BusinessDataReader.load(new Object[]{100L, 101L}, SampleData.order, false, 1, 1);
        assertEquals(List.of(1001L), entryIds(paged[0], "entries"));
        // Order 101 has a single entry row, 1003, so starting at 1 leaves nothing; paging applies
        // to each object on its own.
        assertEquals(List.of(), entryIds(paged[1], "entries"));
    }

    @Test
    public void grayGroupMergesGrayTablesOverNormalOnes() {
        Object[] pks = {200L, 201L, 202L};
        // Without appgroup only t_meta_form is read, and 202 has no row there, so it is left out.
        assertEquals(List.of("form_a", "form_b"), numbers(BusinessDataReader.load(pks, SampleData.formMeta, false)));
        System.setProperty("appgroup", "g1");
        // Runs twice to check that a repeated call in group g1 gives the same merge: 200 keeps its
        // normal row, 201 takes its gray row and its gray entry row 2011, and 202 exists only in
        // the gray table.
        for (int call = 0; call < 2; call++) {
            DynamicObject[] forms = BusinessDataReader.load(pks, SampleData.formMeta, false);
            assertEquals(List.of("form_a", "form_b_gray", "form_c_gray"), numbers(forms));
            assertEquals(List.of(2011L), entryIds(forms[1], "fields"));
        }
        // The gray reads must leave the shared type still pointing at its normal table.
        assertEquals("t_meta_form", SampleData.formMeta.getAlias());
    }

    @Test
    public void realtimeSpanFiresItsTags() {
        System.setProperty("trace.realtime", "true");
        String log = SampleData.logOf(() -> BusinessDataReader.load(new Object[]{100L, 101L}, SampleData.order));
        // The pk array tag is expected joined with commas and no spaces.
        assertTrue(log, log.contains("datareader.load {pkArray=[100,101], type=pur_order}"));
    }

    @Test
    public void queryDataSetReturnsIdsMatchingAllFilters() {
        assertEquals(List.of(10L), ids(new QFilter("number", "=", "M010")));
        // The null filter is expected to be skipped, and the duplicate pk 12 in the in-array
        // counts once; ids come back sorted.
        assertEquals(List.of(10L, 12L), ids(null, new QFilter("id", "in", new Object[]{12L, 10L, 12L})));
        assertEquals(List.of(11L, 12L), ids(new QFilter("id", "in", List.of(11L, 12L))));
        // With the express flag the value names the column unit, so each row compares id > unit:
        // 10 > 1 and 11 > 2 match, while 12, whose unit is null, does not.
        assertEquals(List.of(10L, 11L), ids(new QFilter("id", ">", "unit", true)));
        // Filters nested with and must all match: of ids 10 and 11, only 11 is Flour.
        assertEquals(List.of(11L), ids(new QFilter("id", "in", List.of(10L, 11L))
                .and(new QFilter("unit", ">", 0L).and(new QFilter("name", "=", "Flour")))));
        // bd_material has no property named price, so the query fails with KDException; reading
        // from an unregistered entity fails the same way.
        assertThrows(KDException.class, () -> ids(new QFilter("price", "=", 1)));
        assertThrows(KDException.class, () -> BusinessDataReader.loadFromCache("bd_nothing", new QFilter[0]));
    }

    private static List<Object> numbers(DynamicObject[] objects) {
        return Arrays.stream(objects).map(o -> o.get("number")).collect(Collectors.toList());
    }

    private static List<Object> ids(QFilter... filters) {
        List<Object> ids = new ArrayList<>();
        // Selects only id, passes "id" as the order-by argument and -1 as the count, and asks for
        // distinct rows; the try block closes the DataSet.
        try (DataSet ds = ORM.create().queryDataSet("test", "bd_material", "id", filters, "id", -1, WithEntityEntryDistinctable.get())) {
            ds.forEach(row -> ids.add(row.get(0)));
        }
        return ids;
    }
}
