/*
 * Checks the cached reading jobs: loadFromCache by pks and by filters, the Share cache type, reads
 * that go to the database for bills or for pk counts over the limit, sub types made of selected
 * properties, tenant-scoped diagnostic logging, and the expiry and size limit of the local memory
 * cache. setUp passes the test method name as the account id, so each test gets caches of its own.
 * Several tests delete or change rows after a first read, to tell a cache hit from a database
 * read.
 */
package kd.bos.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class LoadFromCacheTest {
    @Rule
    public TestName test = new TestName();

    @Before
    public void setUp() throws Exception {
        SampleData.setUp(test.getMethodName());
    }

    @After
    public void tearDown() {
        System.clearProperty("t1.basedata.rediscache.limit");
        System.clearProperty("t1.businessdatareader.loadfromcache.log");
    }

    @Test
    public void loadFromCacheKeysByOwnPksInCallersOrderAndHitsTheCache() throws Exception {
        // Text "11" and Long 11 name the same row, and null and 999 give nothing. The map is keyed
        // by each object's own Long pk, in the order first asked: 11, then 10.
        Object[] pks = {"11", null, 10L, 11L, 999L};
        assertEquals(List.of(11L, 10L), keys(BusinessDataReader.loadFromCache(pks, SampleData.material)));
        // Once the rows are deleted, only the cache can still supply these objects.
        SampleData.execute("DELETE FROM t_bd_material");
        Map<Object, DynamicObject> cached = BusinessDataReader.loadFromCache(pks, SampleData.material);
        assertEquals(List.of(11L, 10L), keys(cached));
        assertEquals("Flour", cached.get(11L).get("name"));
    }

    @Test
    public void shareTypesGiveTheCachedInstanceOthersAnEqualCopy() {
        DynamicObject piece = BusinessDataReader.loadFromCache(new Object[]{1L}, SampleData.unit).get(1L);
        // bd_unit has cache type Share, so repeated reads return the same instance. bd_material
        // does not, so each read gets a separate copy with equal values.
        assertSame(piece, BusinessDataReader.loadFromCache(new Object[]{1L}, SampleData.unit).get(1L));
        DynamicObject bolt = BusinessDataReader.loadFromCache(new Object[]{10L}, SampleData.material).get(10L);
        DynamicObject copy = BusinessDataReader.loadFromCache(new Object[]{10L}, SampleData.material).get(10L);
        assertNotSame(bolt, copy);
        assertEquals(List.of("Bolt", "M010"), List.of(copy.get("name"), copy.get("number")));
    }

    @Test
    public void cachedObjectChangedByCallerIsReadAgain() throws Exception {
        DynamicObject piece = BusinessDataReader.loadFromCache(new Object[]{1L}, SampleData.unit).get(1L);
        SampleData.execute("UPDATE t_bd_unit SET name = ? WHERE id = ?", "Pieces", 1L);
        // Still the cached name, because the update reached only the table.
        assertEquals("Piece", BusinessDataReader.loadFromCache(new Object[]{1L}, SampleData.unit).get(1L).get("name"));
        // Editing the cached instance through its property makes the next read go back to the
        // table, where it finds Pieces.
        SampleData.unitName.setValue(piece, "edited");
        assertEquals("Pieces", BusinessDataReader.loadFromCache(new Object[]{1L}, SampleData.unit).get(1L).get("name"));
    }

    @Test
    public void billTypesAndPksOverTheLimitSkipTheCache() throws Exception {
        // Reads order 100 once, so a cache, if one were used for it, would now hold it.
        BusinessDataReader.loadFromCache(new Object[]{100L}, SampleData.order);
        // A limit of 1 for tenant t1: a read of one pk may still use the cache, a read of two may
        // not.
        System.setProperty("t1.basedata.rediscache.limit", "1");
        BusinessDataReader.loadFromCache(new Object[]{10L}, SampleData.material);
        BusinessDataReader.loadFromCache(new Object[]{10L, 11L}, SampleData.material);
        SampleData.execute("DELETE FROM t_pur_order");
        SampleData.execute("DELETE FROM t_bd_material");
        // Nothing is left for the bill or for the two-pk read, so both went to the emptied tables;
        // the single-pk read below was served from the cache.
        assertTrue(BusinessDataReader.loadFromCache(new Object[]{100L}, SampleData.order).isEmpty());
        assertTrue(BusinessDataReader.loadFromCache(new Object[]{10L, 11L}, SampleData.material).isEmpty());
        assertEquals(List.of(10L), keys(BusinessDataReader.loadFromCache(new Object[]{10L}, SampleData.material)));
    }

    @Test
    public void filtersTakePksFromThePkCacheButAnIdFilterTakesItsValues() throws Exception {
        // Washer does not exist yet, so only 10 matches.
        QFilter[] byName = {new QFilter("name", "in", List.of("Bolt", "Washer"))};
        assertEquals(List.of(10L), keys(BusinessDataReader.loadFromCache(SampleData.material, byName)));
        QFilter[] byId = {new QFilter("id", "=", 13L)};
        assertTrue(BusinessDataReader.loadFromCache("bd_material", byId).isEmpty());
        SampleData.insert("t_bd_material", 4, 13L, "M013", "Washer", 1L);
        // Washer 13 is now in the table, but the name filter still gives only 10, so its pks come
        // from what was cached before the insert.
        assertEquals(List.of(10L), keys(BusinessDataReader.loadFromCache("bd_material", byName)));
        // The same id filter given by entity name still finds nothing, while through the material
        // type it finds the new row 13.
        assertTrue(BusinessDataReader.loadFromCache("bd_material", byId).isEmpty());
        assertEquals(List.of(13L), keys(BusinessDataReader.loadFromCache(SampleData.material, byId)));
        QFilter[] inIds = {new QFilter("id", "in", new Object[]{13L, 10L, 13L})};
        // An in filter on id yields its values once each, in their order: 13, then 10.
        assertEquals(List.of(13L, 10L), keys(BusinessDataReader.loadFromCache(SampleData.material, inIds)));
    }

    @Test
    public void selectedPropertiesOnlyAndCachedApartFromTheFullType() {
        // Only name and number are read, so unit stays null.
        DynamicObject bolt = BusinessDataReader.loadSingle(10L, "bd_material", "name, number");
        assertEquals(List.of("Bolt", "M010"), List.of(bolt.get("name"), bolt.get("number")));
        assertNull(bolt.get("unit"));
        DynamicObject full = BusinessDataReader.loadFromCache(new Object[]{1L}, SampleData.unit).get(1L);
        QFilter[] pcs = {new QFilter("number", "=", "pcs")};
        // The sub type for name alone holds the pk and name, two properties, and its object is
        // cached apart from the full unit read above.
        DynamicObject piece = BusinessDataReader.loadFromCache("bd_unit", "name", pcs).get(1L);
        assertNotSame(full, piece);
        assertEquals(2, piece.getDynamicObjectType().getProperties().size());
        assertEquals("Piece", piece.get("name"));
        assertNull(piece.get("number"));
    }

    @Test
    public void tenantSwitchLogsDiagnosticsAndKeepsResults() {
        // The key carries tenant t1's prefix, in the tenantId.key form that SystemPropertyUtils
        // reads.
        System.setProperty("t1.businessdatareader.loadfromcache.log", "true");
        QFilter[] bolt = {new QFilter("number", "=", "M010")};
        // The first call fills the caches. The logged second call is expected to report the filter
        // key with its pks, the sub type key and the properties line.
        BusinessDataReader.loadFromCache("bd_material", "name", bolt);
        String log = SampleData.logOf(() -> assertEquals(List.of(10L), keys(BusinessDataReader.loadFromCache("bd_material", "name", bolt))));
        assertTrue(log, log.contains("filterlocalcachekey: number = 'M010' | pks[10]:10,"));
        assertTrue(log, log.contains("subtype keys: bd_material[name],"));
        assertTrue(log, log.contains("properties: id-id,name-name,"));
    }

    @Test
    public void localCacheDropsExpiredAndOldestEntries() throws Exception {
        CacheConfigInfo info = new CacheConfigInfo();
        // The 1100 ms sleep below expects a timeout of 1 to have run out by then; a maximum size
        // of 2 allows at most two entries.
        info.setTimeout(1);
        info.setMaxMemSize(2);
        LocalMemoryCache cache = CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache("test", "bd", info);
        cache.put("a", 1);
        cache.put("b", 2);
        // The third put pushes out the oldest entry, a, while c stays.
        cache.put("c", 3);
        assertNull(cache.get("a"));
        assertEquals(3, cache.get("c"));
        Thread.sleep(1100);
        assertNull(cache.get("c"));
    }

    private static List<Object> keys(Map<Object, DynamicObject> objects) {
        return new ArrayList<>(objects.keySet());
    }
}
