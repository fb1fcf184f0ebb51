/*
 * Runs each numbered reading job of BusinessDataReader once against freshly built sample rows and
 * prints every result, so the output can be compared with what the tests expect. The label of each
 * call starts with its job number, and several calls can share a number. appgroup is set only for
 * the gray-table call and is cleared right after it. trace.realtime is set before the last call
 * and stays set. Every result goes through show, which walks objects, arrays, maps and lists
 * recursively.
 */
package kd.bos.data;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * Calls each job of BusinessDataReader once on the rows of SampleData and prints what came back.
 */
public class BusinessDataReaderExample {
    public static void main(String[] args) throws Exception {
        SampleData.setUp("example");
        print("1 loadSingle(100, pur_order)", BusinessDataReader.loadSingle(100L, SampleData.order));
        print("1 loadSingle(100, pur_order, false)", BusinessDataReader.loadSingle(100L, SampleData.order, false));
        print("1 read(\"101\", pur_order, true)", BusinessDataReader.read("101", SampleData.order, true));
        // Pk 999 has no row in t_pur_order, so this line shows what a miss returns; the tests
        // expect null.
        print("1 loadSingle(999, pur_order)", BusinessDataReader.loadSingle(999L, SampleData.order));
        // The two trailing numbers page the entry rows of order 100: with 1, 1 the tests expect
        // only the second row, 1001.
        print("2 loadSingle(100, pur_order, 1, 1)", BusinessDataReader.loadSingle(100L, SampleData.order, 1, 1));
        print("3 loadHead(100, pur_order)", BusinessDataReader.loadHead(100L, SampleData.order));
        print("4 load([101, 100], pur_order)", BusinessDataReader.load(new Object[]{101L, 100L}, SampleData.order));
        // Set just before the form meta read so that it also sees the g1 gray tables, and cleared
        // afterwards so that later calls read the normal tables only.
        System.setProperty("appgroup", "g1");
        print("5 load([200, 201, 202], bos_formmeta) in app group g1",
                BusinessDataReader.load(new Object[]{200L, 201L, 202L}, SampleData.formMeta, false));
        System.clearProperty("appgroup");
        print("6 loadFromCache([11, 10], bd_material)", BusinessDataReader.loadFromCache(new Object[]{11L, 10L}, SampleData.material));
        QFilter[] kilogram = {new QFilter("number", "=", "kg")};
        print("7 loadFromCache(bd_unit, number = kg)", BusinessDataReader.loadFromCache(SampleData.unit, kilogram));
        print("7 loadFromCache(\"bd_unit\", number = kg)", BusinessDataReader.loadFromCache("bd_unit", kilogram));
        print("8 loadSingle(12, \"bd_material\", \"name, number\")", BusinessDataReader.loadSingle(12L, "bd_material", "name, number"));
        print("8 loadFromCache(\"bd_unit\", \"name\", number = kg)", BusinessDataReader.loadFromCache("bd_unit", "name", kilogram));
        // Read with false, so references are not loaded yet; loadRefence then fills the same array
        // in place, and that array is what gets printed.
        DynamicObject[] orders = BusinessDataReader.load(new Object[]{101L}, SampleData.order, false);
        BusinessDataReader.loadRefence(orders, SampleData.order);
        print("9 loadRefence(load([101], pur_order, false))", orders);
        // Left set until main ends; with it the trace span writes its tags to the log before the
        // result line is printed.
        System.setProperty("trace.realtime", "true");
        print("10 realtime span of loadHead(101, pur_order), logged above", BusinessDataReader.loadHead(101L, SampleData.order));
    }

    private static void print(String call, Object result) {
        System.out.println(call + ": " + show(result));
    }

    /** An object's properties by name, references and entry rows in full. */
    private static String show(Object value) {
        // An object is shown property by property in its type's order, and each value goes through
        // show again, so references and entry rows come out in full.
        if (value instanceof DynamicObject) {
            DynamicObject object = (DynamicObject) value;
            return object.getDynamicObjectType().getProperties().stream()
                    .map(p -> p.getName() + "=" + show(object.get(p.getName()))).collect(Collectors.joining(", ", "{", "}"));
        }
        // Arrays, map values and lists become a bracketed list of the shown elements. Anything
        // else, null included, falls to String.valueOf, so a missing object prints as "null".
        Collection<?> values = value instanceof Object[] ? Arrays.asList((Object[]) value)
                : value instanceof Map ? ((Map<?, ?>) value).values() : value instanceof List ? (List<?>) value : null;
        return values == null ? String.valueOf(value) : values.stream().map(BusinessDataReaderExample::show).collect(Collectors.joining(", ", "[", "]"));
    }
}
