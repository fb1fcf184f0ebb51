/*
 * Checks the metadata model behind the reader: sub types cut from a registered type, clones of a
 * type that has an entry, and the data entity state of loaded objects. Every test rebuilds the
 * sample types and rows under account id model.
 */
package kd.bos.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;

public class EntityModelTest {
    @Before
    public void setUp() throws Exception {
        SampleData.setUp("model");
    }

    @Test
    public void subTypeKeepsThePkAndTheSelectedPropertiesUnderItsOwnExtendName() {
        // The sub type keeps the base data class and lists the pk id first, then the chosen
        // properties in the full type's order, under an extend name of its own. The registered
        // full type keeps its name and its four properties: id, number, name and unit.
        DynamicObjectType sub = EntityMetadataCache.getSubDataEntityType("bd_material", Set.of("unit", "name"));
        assertEquals(BasedataEntityType.class, sub.getClass());
        assertEquals(List.of("id", "name", "unit"), sub.getProperties().stream().map(IDataEntityProperty::getName).collect(Collectors.toList()));
        assertNotEquals("bd_material", sub.getExtendName());
        assertEquals("bd_material", SampleData.material.getExtendName());
        assertEquals(4, SampleData.material.getProperties().size());
    }

    @Test
    public void cloneRenamesItsOwnEntryTypesOnly() {
        // Changing the alias of the copy's entry type must leave the original entry type on
        // t_pur_orderentry.
        DynamicObjectType copy = SampleData.order.clone();
        copy.getProperties().getCollectionProperties(true).get(0).getItemType().setAlias("t_copy");
        IDataEntityType entry = SampleData.order.getProperties().getCollectionProperties(true).get(0).getItemType();
        assertEquals("t_pur_orderentry", entry.getAlias());
    }

    @Test
    public void stateIsChangedByCallersSetValueNotByLoading() {
        DynamicObject order = BusinessDataReader.loadSingle(100L, SampleData.order);
        assertEquals("Piece", ((DynamicObject) order.get("unit")).get("name"));
        // A freshly loaded order, even with its unit reference filled, counts as unchanged.
        assertFalse(order.getDataEntityState().isChanged());
        // Index 1 is billno, since define puts id first; setting the value through the property
        // marks the object as changed.
        SampleData.order.getProperties().get(1).setValue(order, "PO-X");
        assertTrue(order.getDataEntityState().isChanged());
        assertEquals("PO-X", order.get("billno"));
    }
}
