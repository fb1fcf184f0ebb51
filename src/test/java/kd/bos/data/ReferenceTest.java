/*
 * Checks that references of loaded objects get filled, both when loadRefence runs on an order read
 * without references and when the objects come from the cache. Each test rebuilds the rows under
 * account id reference.
 */
package kd.bos.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;

public class ReferenceTest {
    @Before
    public void setUp() throws Exception {
        SampleData.setUp("reference");
    }

    @Test
    public void loadRefenceFillsReferencesOfHeadAndEntryRows() {
        DynamicObject order = BusinessDataReader.loadSingle(100L, SampleData.order, false);
        // Read with false, the unit reference holds only its pk 1 and no name.
        assertEquals(1L, reference(order, "unit").getPkValue());
        assertNull(reference(order, "unit").get("name"));
        // Fills in place the head's unit and each entry row's material, keeping the entry order.
        BusinessDataReader.loadRefence(new Object[]{order}, SampleData.order);
        assertEquals("Piece", reference(order, "unit").get("name"));
        assertEquals(List.of("Bolt", "Flour", "Nut"), ((List<?>) order.get("entries")).stream()
                .map(row -> reference((DynamicObject) row, "material").get("name")).collect(Collectors.toList()));
        // Order 101 has a null unit column, so even a full load leaves unit null.
        assertNull(BusinessDataReader.loadSingle(101L, SampleData.order).get("unit"));
    }

    @Test
    public void referencesOfCachedObjectsComeFromTheCache() throws Exception {
        BusinessDataReader.loadFromCache(new Object[]{10L, 11L}, SampleData.material);
        // With both tables emptied, Flour's unit Kilogram can come only from what was cached along
        // with the materials.
        SampleData.execute("DELETE FROM t_bd_unit");
        SampleData.execute("DELETE FROM t_bd_material");
        DynamicObject flour = BusinessDataReader.loadFromCache(new Object[]{10L, 11L}, SampleData.material).get(11L);
        assertEquals("Kilogram", reference(flour, "unit").get("name"));
    }

    private static DynamicObject reference(DynamicObject object, String name) {
        return (DynamicObject) object.get(name);
    }
}
