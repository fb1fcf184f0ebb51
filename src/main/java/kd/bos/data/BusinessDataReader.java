/*
 * Reads business entities through data managers and returns them as DynamicObject instances,
 * either straight from the store by primary key or through an entity cache keyed by primary key
 * and by filter. Public entry points open a trace span, tag it with their arguments when the span
 * is realtime, then delegate to private read helpers that set up an IDataManager for paging or
 * head-only reads. Referenced objects are filled in afterwards by loadRefence when the caller asks
 * for reference data. The filter-based cache variants first resolve a key list and then reuse the
 * key-based cache path. For a fixed list of metadata entities inside a gray app group, rows are
 * read from both the normal and the group-suffixed tables and merged.
 */
package kd.bos.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

import kd.bos.algo.DataSet;
import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.IDataEntityBase;
import kd.bos.dataentity.metadata.DataEntityCacheType;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.gray.AppGroupUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.datamanager.CachedLoadReferenceObjectManager;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.datamanager.DataManagerUtils;
import kd.bos.orm.datamanager.IDataManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QFilterUtil;
import kd.bos.orm.query.WithEntityEntryDistinctable;
import kd.bos.session.SystemPropertyUtils;

/**
 * 返回类型：<br/>
 * {@link #loadSingle(Object pk, DynamicObjectType type)}  和 {@link #loadSingle(Object pk, DynamicObjectType type, int start, int limit)} <br/>
 * 返回类型是DynamicObject<br/>
 * {@link #loadHead(Object pk, DynamicObjectType type)}<br/>
 * 返回类型是DynamicObject,只加载主表数据<br/>
 * {@link #load(Object[] pkArray, DynamicObjectType type, Boolean loadReferenceData)} 和 {@link #load(Object[] pkArray, DynamicObjectType type, Boolean loadReferenceData, int start, int limit)}   <br/>
 *返回类型都是DynamicObject[]<br/>
 * {@link #loadFromCache(Object[] pkArray, DynamicObjectType dt)} <br/>
 * 返回是<Object,DynamicObject> Map<br/>
 * {@link #loadFromCache(DynamicObjectType type,QFilter[] filters)} <br/>
 * 返回是<Object,DynamicObject> Map<br/>
 * {@link #loadSingle(Object, String, String)}<br/>
 * 返回DynamicObject，只加载selectProperties<br>
 * {@link #loadFromCache(String, String, QFilter[])}<br/>
 * 返回<Object,DynamicObject> Map，只加载selectProperties<br>
 * {@link #loadFromCache(String, QFilter[])}<br/>
 * 返回<Object,DynamicObject> Map<br>
 * {@link #loadFromCache(Object[] pkArray, DynamicObjectType dt,boolean loadReferenceData)}<br/>
 * 返回<Object,DynamicObject> Map，loadReferenceData控制是否加载被引用的基础资料
 */
public class BusinessDataReader {
    /**
     * Span type and operation names passed to EntityTracer.create; the PARAM_ constants are the
     * tag keys added to realtime spans.
     */
    private static final String SPAN_TYPE_READER = "datareader";
    private static final String LOAD = "load";
    private static final String LOADSINGLE = "loadSingle";
    private static final String LOADHEAD = "loadHead";
    private static final String LOADFROMCACHE = "loadFromCache";
    private static final String LOADREFENCE = "loadRefence";
    private static final String READ = "read";
    private static final String PARAM_PK = "pk";
    private static final String PARAM_TYPE = "type";
    private static final String PARAM_DT = "dt";
    private static final String PARAM_PKARRAY = "pkArray";
    private static final String PARAM_START = "start";
    private static final String PARAM_LIMIT = "limit";
    /**
     * Tag text written in place of a null type or key array, so building the tag does not
     * dereference it.
     */
    private static final String NULL_VALUE = "null";

    private static Log log = LogFactory.getLog(BusinessDataReader.class);
    /**
     * Entity names for which the array read also reads the group-suffixed tables when the current
     * app group is gray; isGrayFeatureMetaType matches them by exact string equality.
     */
    private static String[] grayFeatureMetaEntities = {"bos_entityobject", "bos_devportal_bizapp", "bos_devportal_bizcloud",
            "bos_entitymeta", "bos_billmainentity", "bos_bizpolicyobject",
            "bos_entityobject_cache", "bos_entityobject_print",
            "bos_formmeta", "bos_objecttype", "bos_printtemplate",
            "bos_objecttyperef"};

    /**
     * 加载单个动态对象，该方法会加载被引用对象的所有属性的数据
     */
    public static DynamicObject loadSingle(Object pk, @Nonnull DynamicObjectType type) {
        // Try-with-resources closes the span even when the read throws; tags are built only when
        // isRealtime is true, so non-realtime calls skip that work.
        try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_READER, LOADSINGLE)) {
            if (span.isRealtime()) {
                span.addTag(PARAM_PK, String.valueOf(pk));
                span.addTag(PARAM_TYPE, type.getName());
                span.fireEvent(null);
            }
            // Goes through the public read, which opens a nested read span and reads full rows; a
            // null result is returned as null and no references are loaded for it.
            return (DynamicObject) read(pk, type, Boolean.TRUE);
        }
    }

    /**
     * Paged variant of loadSingle: start and limit are handed to the data manager, and reference
     * data is loaded for the found object.
     */
    public static DynamicObject loadSingle(Object pk, DynamicObjectType type, int start, int limit) {
        try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_READER, LOADSINGLE)) {
            if (span.isRealtime()) {
                span.addTag(PARAM_PK, String.valueOf(pk));
                span.addTag(PARAM_TYPE, type == null ? NULL_VALUE : type.getName());
                span.addTag(PARAM_START, String.valueOf(start));
                span.addTag(PARAM_LIMIT, String.valueOf(limit));
                span.fireEvent(null);
            }
            // Calls the paging read overload directly, so unlike the two-argument loadSingle no
            // nested read span is opened.
            return (DynamicObject) read(pk, type, Boolean.TRUE, start, limit);
        }
    }

    /**
     * Zero or negative start and limit leave the data manager's defaults in place, so start=0,
     * limit=0 reads without paging; head-only selection is not set on this path.
     */
    private static Object read(Object pk, IDataEntityType type, Boolean loadReferenceData, int start, int limit) {
        IDataManager dataManager = DataManagerUtils.getDataManager(type);

        if (start > 0)
            dataManager.setStartRowIndex(start);
        if (limit > 0)
            dataManager.setPageSize(limit);

        Object obj = dataManager.read(pk);
        // The single object is wrapped in a one-element array because loadRefence works on arrays.
        if (loadReferenceData && obj != null) {
            loadRefence(new Object[]{obj}, type);
        }
        return obj;
    }

    /**
     * 加载单个动态对象
     *
     * @param loadReferenceData = true, 加载被引用对象的所有属性的数据
     *                          = false, 只加载被引用对象的ID属性的数据
     */
    public static DynamicObject loadSingle(Object pk, @Nonnull DynamicObjectType type, Boolean loadReferenceData) {
        try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_READER, LOADSINGLE)) {
            if (span.isRealtime()) {
                span.addTag(PARAM_PK, String.valueOf(pk));
                span.addTag(PARAM_TYPE, type.getName());
                span.addTag("loadReferenceData", String.valueOf(loadReferenceData));
                span.fireEvent(null);
            }
            // Passes through the public read, which reads the head together with its entry
            // collections.
            return (DynamicObject) read(pk, type, loadReferenceData);
        }
    }

    /**
     * 加载单个实体数据，只加载主表（头）数据，不加载单据体
     */
    public static DynamicObject loadHead(Object pk, DynamicObjectType type) {
        try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_READER, LOADHEAD)) {
            if (span.isRealtime()) {
                span.addTag(PARAM_PK, String.valueOf(pk));
                span.addTag(PARAM_TYPE, type == null ? NULL_VALUE : type.getName());
                span.fireEvent(null);
            }
            // The fourth argument turns on head-only reading, so entry collections are not
            // fetched, while the TRUE third argument still loads the head's referenced objects.
            return (DynamicObject) read(pk, type, Boolean.TRUE, Boolean.TRUE);
        }
    }

    /**
     * 加载数据，根据复杂类型加载，该方法不加载被引用对象的数据
     */
    public static Object[] load(@Nonnull Object[] pkArray, @Nonnull IDataEntityType type) {
        try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_READER, LOAD)) {
            if (span.isRealtime()) {
                // Keys are joined with commas for the tag, e.g. keys 1 and 2 give "[1,2]".
                span.addTag(PARAM_PKARRAY, "[" + StringUtils.join(pkArray, ",") + "]");
                span.addTag(PARAM_TYPE, type.getName());
                span.fireEvent(null);
            }
            // Array read with reference loading off and zero start and limit, meaning no paging;
            // the gray-table merge still applies to the listed metadata entities.
            return read(type, pkArray, Boolean.FALSE, 0, 0);
        }
    }

    /**
     * 加载数据，loadReferenceData控制是否加载被引用对象的所有属性的数据
     */
    public static DynamicObject[] load(Object[] pkArray, DynamicObjectType type, Boolean loadReferenceData) {
        return load(pkArray, type, loadReferenceData, 0, 0);
    }

    /**
     * Array read with paging and optional reference loading; see read(IDataEntityType, Object[],
     * ...) for the gray-table handling.
     */
    public static DynamicObject[] load(@Nonnull Object[] pkArray, @Nonnull DynamicObjectType type, Boolean loadReferenceData, int start, int limit) {
        try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_READER, LOAD)) {
            if (span.isRealtime()) {
                span.addTag(PARAM_PKARRAY, "[" + StringUtils.join(pkArray, ",") + "]");
                span.addTag(PARAM_TYPE, type.getName());
                span.addTag("loadReferenceData", String.valueOf(loadReferenceData));
                span.addTag(PARAM_START, String.valueOf(start));
                span.addTag(PARAM_LIMIT, String.valueOf(limit));
                span.fireEvent(null);
            }
            // The cast works when the returned array's runtime type is DynamicObject[];
            // Arrays.copyOf in mergeObject keeps the runtime component type of the normal read.
            return (DynamicObject[]) read(type, pkArray, loadReferenceData, start, limit);
        }
    }

    /**
     * Defaults to loading referenced objects for every entry returned.
     */
    public static Map<Object, DynamicObject> loadFromCache(Object[] pkArray, DynamicObjectType dt) {
        return loadFromCache(pkArray, dt, Boolean.TRUE);
    }

    /**
     * Resolves the matching primary keys first and then loads the objects through the key-based
     * cache path with reference data, returning them keyed by primary key in the order of the
     * resolved keys.
     */
    public static Map<Object, DynamicObject> loadFromCache(DynamicObjectType type, QFilter[] filters) {
        try (EntityTraceSpan span = EntityTracer.create("BusinessDataServiceHelper",
                LOADFROMCACHE)) {
            if (span.isRealtime()) {
                span.addTag("entityname", type.getName());
                span.addLocaleTag("filters", filters);
                span.fireEvent(null);
            }
            List<Object> idList = new ArrayList<>();
            Object[] pks = null;
            // A lone filter on id with no nested filters is answered without querying: the key
            // list comes straight from the filter value, e.g. id = 7 gives the single key 7.
            boolean singleIdFilter = filters != null && filters.length == 1 && filters[0] != null && filters[0].getProperty().equals("id") && filters[0].getNests(false).isEmpty();
            if (singleIdFilter) {
                // Filters whose value is an expression, or whose operator is neither in nor =,
                // leave pks null and fall through to the cached key lookup below.
                if ("in".equals(filters[0].getCP()) && !filters[0].isExpressValue())
                    pks = QFilterUtil.getWithoutDuplicateInValues(filters[0].getValue());
                else if ("=".equals(filters[0].getCP()) && !filters[0].isExpressValue()) {
                    pks = new Object[]{filters[0].getValue()};
                }
            }
            // A non-null array from the key cache, even an empty one, is used as is; only null
            // triggers a database query.
            if (pks == null) {
                DataEntityCacheManager cacheManager = new DataEntityCacheManager(type);
                pks = cacheManager.getCachePks(filters);
                if (pks == null) {
                    // On a miss only the id column is queried, with no ordering and a row limit of
                    // -1, and the key list is stored under these filters so a later lookup can
                    // reuse it.
                    try (DataSet ds = ORM.create().queryDataSet(
                            "BusinessDataServiceHelper.LoadFromCache",
                            type.getName(), "id", filters, null, -1,
                            WithEntityEntryDistinctable.get())) {
                        // Column 0 is id, the only selected field.
                        ds.forEach(row -> idList.add(row.get(0)));
                    }
                    pks = idList.toArray();
                    cacheManager.putCachePks(filters, pks);
                }
                /**
                 * 开关控制
                 */
                outDebugLog(type, filters, pks);
            }
            // Also reached by the id-filter shortcut, where pks came straight from the filter and
            // no debug log is written.
            return loadFromCache(pks, type);
        }
    }

    /***
     * 通过开关控制是否输出调试日志.
     */
    private static void outDebugLog(DynamicObjectType type, QFilter[] filters, Object[] pks) {
        /**
         * 开关控制
         */
        String loadCacheEnable = SystemPropertyUtils.getProptyByTenant("businessdatareader.loadfromcache.log", RequestContext.get().getTenantId());
        // Runs only when the tenant property equals "true" ignoring case; any other value, or
        // none, returns before any cache is read.
        if (!"true".equalsIgnoreCase(loadCacheEnable)) {
            return;
        }

        // Builds a single error-level line: the type's extend name and property count, the filter
        // list, up to ten keys, then what the distributed and local caches hold for this root
        // type.
        StringBuilder sb = new StringBuilder(32);

        sb.append("loadfromcache.log:");
        sb.append(" type.getExtendName():").append(type.getExtendName());
        sb.append(" | type.getProperties().size():").append(type.getProperties().size());

        StringBuilder filterKey = new StringBuilder(16);
        // Null or empty filter arrays print as null; null elements are skipped and the trailing
        // comma is removed when the text is longer than one character, so filters A and B print as
        // "A,B".
        if (filters == null || filters.length == 0) {
            filterKey.append(NULL_VALUE);
        } else {
            for (int i = 0; i < filters.length; i++) {
                if (filters[i] == null) {
                    continue;
                }
                filterKey.append(filters[i]).append(',');
            }
            if (filterKey.length() > 1) {
                filterKey.deleteCharAt(filterKey.length() - 1);
            }
        }
        sb.append(" | filterlocalcachekey: ").append(filterKey);

        sb.append(" | pks[10]:");

        // Starts at 1 and breaks once i passes 10, so at most ten keys are printed.
        int i = 1;
        for (Object pk : pks) {
            if (i > 10) {
                break;
            }
            sb.append(pk.toString()).append(",");
            i++;
        }

        // The distributed cache is read under accountId + "." + lower-cased alias, e.g. account 10
        // with alias T_X gives key "10.t_x"; the keys of the returned map are listed as subtype
        // keys.
        String rootType = type.getAlias().toLowerCase();
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(null, new DistributeCacheHAPolicy());
        RequestContext context = RequestContext.get();
        String rootCacheKey = context.getAccountId() + "." + rootType.toLowerCase();
        Map<String, String> subTypes = cache.getAll(rootCacheKey);
        sb.append(" | subtype keys: ");
        for (String key : subTypes.keySet()) {
            sb.append(key).append(",");
        }

        // Local cache region "bd" for the current account, created if absent with timeout 60*60
        // and max memory size 300; it is read under alias + ".filter" and then extend name +
        // ".filter" to print the cached value for each key.
        CacheConfigInfo info = new CacheConfigInfo();
        info.setTimeout(60 * 60);
        info.setMaxMemSize(300);
        LocalMemoryCache rootCache = CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(RequestContext.get().getAccountId(), "bd", info);
        String rootFilterType = rootType + ".filter";
        Map<String, Object[]> filterCache = (Map<String, Object[]>) rootCache.get(rootFilterType);
        sb.append(" | localcacheKey(rootTYpe) - ").append(rootFilterType).append(":");
        if (filterCache != null) {
            // The counter restarts at 0 and breaks once it passes 10, so up to eleven keys are
            // printed for the root entry.
            i = 0;
            for (Object pk : pks) {
                if (i > 10) {
                    break;
                }
                sb.append(pk.toString()).append("-").append(filterCache.get(pk));
                i++;
            }
        }
        rootFilterType = type.getExtendName() + ".filter";
        filterCache = (Map<String, Object[]>) rootCache.get(rootFilterType);
        sb.append(" | localcacheKey(subType) - ").append(rootFilterType).append(":");
        if (filterCache != null) {
            for (Object pk : pks) {
                if (i > 10) {
                    break;
                }
                sb.append(pk.toString()).append("-").append(filterCache.get(pk));
            }
        }
        sb.append("check rootType and subType are the same");
        log.error(sb.toString());

    }

    /**
     * 该方法只加载selectProperties指定的字段，并且加载被引用的基础资料
     */
    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        try (EntityTraceSpan span = EntityTracer.create("BusinessDataServiceHelper", LOADSINGLE)) {
            if (span.isRealtime()) {
                span.addTag("pkid", String.valueOf(pk));
                span.addTag("entityname", entityName);
                span.addTag("selectFields", selectProperties);
                span.fireEvent(null);
            }
            // A sub-type holding only the selected properties is built, then read with reference
            // data by the two-argument loadSingle; "name, number" selects name and number after
            // trimming.
            DynamicObjectType type = getSubEntityType(entityName, selectProperties);
            return loadSingle(pk, type);
        }
    }

    /**
     * 给定查询条件,从缓存加载数据，并且只加载selectProperties指定字段
     */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        try (EntityTraceSpan span = EntityTracer.create("BusinessDataServiceHelper", LOADFROMCACHE)) {
            if (span.isRealtime()) {
                span.addTag("entityname", entityName);
                span.addTag("selectFields", selectProperties);
                span.addLocaleTag("filters", filters);
                span.fireEvent(null);
            }
            // Same property selection as loadSingle, then the type-based filter lookup with its
            // id-filter shortcut and reference loading.
            DynamicObjectType type = getSubEntityType(entityName, selectProperties);
            return loadFromCache(type, filters);
        }
    }

    /**
     * Splits on commas and trims each part; duplicate names collapse in the set, and a null
     * selectProperties throws NullPointerException at split.
     */
    private static DynamicObjectType getSubEntityType(String entityName, String selectProperties) {
        String[] properties = selectProperties.split(",");
        Set<String> select = new HashSet<>(properties.length);
        for (String prop : properties) {
            select.add(prop.trim());
        }
        return EntityMetadataCache.getSubDataEntityType(entityName, select);
    }

    /**
     * 指定需要加载的字段属性和pks从基础资料缓存中获取Map数据，非共享缓存时对加载到的DynamicObject对象重新赋值
     */
    public static Map<Object, DynamicObject> loadFromCache(@Nonnull Object[] pkArray, @Nonnull DynamicObjectType dt, boolean loadReferenceData) {
        try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_READER, LOADFROMCACHE)) {
            if (span.isRealtime()) {
                span.addTag(PARAM_PKARRAY, pkArray == null ? NULL_VALUE : "[" + StringUtils.join(pkArray, ",") + "]");
                span.addTag(PARAM_DT, dt.getName());
                span.addTag("loadReferenceData", String.valueOf(loadReferenceData));
                span.fireEvent(null);
            }
            // Objects are keyed by the string form of their primary key, so a Long 5 and a String
            // "5" in pkArray both find the same object when the result is reordered below.
            Map<String, DynamicObject> oDynamicObject = new HashMap<>();
            ISimpleProperty primaryKey = dt.getPrimaryKey();
            // Bill types that are not base data skip the cache and are read directly without
            // references; references are handled once at the end for every branch.
            if (dt instanceof BillEntityType && !(dt instanceof BasedataEntityType)) {
                DynamicObject[] objects = load(pkArray, dt, false);
                putDynamicObjectToMap(dt, oDynamicObject, objects);
            } else if (isCacheFlowControl(dt, pkArray)) {
                DynamicObject[] data = load(pkArray, dt, false);
                putDynamicObjectToMap(dt, oDynamicObject, data);
                log.info(String.format("load data %s(%s) exceeds the cache configured limit.", dt.getName(), pkArray.length));
            } else {
                List<Object> notFindFromCachePkArray = new ArrayList<>();
                DataEntityCacheManager cacheManager = new DataEntityCacheManager(dt);
                // One batch cache lookup for all keys; a key counts as a miss when it is absent or
                // when the cached object reports changed state.
                Map<Object, Object> cacheMap = cacheManager.get(pkArray);
                for (Object pk : pkArray) {
                    DynamicObject dataEntity = (DynamicObject) cacheMap.get(pk);
                    if ((dataEntity != null) && !dataEntity.getDataEntityState().isChanged()) {
                        // For Share cache type the cached instance itself goes into the result;
                        // otherwise, or when its key reads null, each property of dt is copied
                        // onto a new instance so caller changes land on that instance rather than
                        // on the cached one.
                        boolean bShare = dt.getCacheType().equals(DataEntityCacheType.Share);
                        Object pkValue = primaryKey.getValueFast(dataEntity);
                        if (bShare && pkValue != null) {
                            oDynamicObject.put(pkValue.toString(), dataEntity);
                        } else {
                            //复制缓存对象的属性值到新对象
                            DynamicObject newobj = dt.createInstance();
                            for (IDataEntityProperty prop : dt.getProperties()) {
                                Object val = prop.getValue(dataEntity);
                                prop.setValue(newobj, val);
                            }
                            pkValue = primaryKey.getValueFast(newobj);
                            // A copy whose primary key reads null is left out of the result.
                            if (pkValue != null) {
                                oDynamicObject.put(pkValue.toString(), newobj);
                            }
                        }
                    } else {
                        notFindFromCachePkArray.add(pk);
                    }
                }
                // Misses are read in one batch without references and then written to the cache
                // for later calls.
                if (!notFindFromCachePkArray.isEmpty()) {
                    DynamicObject[] notCacheObjects = load(notFindFromCachePkArray.toArray(), dt, false);
                    putDynamicObjectToMap(dt, oDynamicObject, notCacheObjects);
                    cacheManager.put(notCacheObjects);
                }
            }
            /**
             * 保留原始id顺序
             */
            Map<Object, DynamicObject> orderedDynamicObject = new LinkedHashMap<>();
            // Rebuilds the result in the caller's key order, skipping null keys and keys with no
            // object, and keys the map by the object's own primary key value; e.g. keys [5, null,
            // 9, 5] with 9 not found give one entry for 5.
            for (Object pk : pkArray) {
                if (pk == null) {
                    continue;
                }
                DynamicObject dynamicObject = oDynamicObject.get(pk.toString());
                if (dynamicObject != null) {
                    orderedDynamicObject.put(primaryKey.getValueFast(dynamicObject), dynamicObject);
                }
            }
            DynamicObject[] results = orderedDynamicObject.values().toArray(new DynamicObject[0]);
            // References are loaded once for all returned objects, whether they came from the
            // cache or from a fresh read, shared cached instances included.
            if (loadReferenceData && results.length > 0) {
                loadRefence(results, dt);
            }
            /**
             * 开关控制
             */
            String loadCacheEnable = SystemPropertyUtils.getProptyByTenant("businessdatareader.loadfromcache.log", RequestContext.get().getTenantId());
            // Debug output compares the first result's runtime type with dt and pairs each
            // property of dt with the matching property of that type, or " null " when none
            // matches.
            if (results.length > 0 && "true".equalsIgnoreCase(loadCacheEnable)) {
                DynamicObjectType dataType = results[0].getDynamicObjectType();
                StringBuilder sb = new StringBuilder(30);
                if (!dataType.getExtendName().equals(dt.getExtendName())) {
                    sb.append("dataType.getName():").append(dataType.getName()).append("   -   type.getName():").append(dt.getName());
                    sb.append(" | dataType.getExtendName():").append(dataType.getExtendName()).append("   -   type.getExtendName():").append(dt.getExtendName());
                }
                if (dataType.getProperties().size() != dt.getProperties().size()) {
                    sb.append(" dataType.getProperties().size():").append(dataType.getProperties().size());
                    sb.append("   dt.getProperties().size():").append(dt.getProperties().size());
                }
                sb.append(" properties: ");
                for (int i = 0; i < dt.getProperties().size(); i++) {
                    IDataEntityProperty property = dt.getProperties().get(i);
                    if (dataType.getProperties().contains(property)) {
                        sb.append(property.getName()).append("-").append(dataType.getProperties().get(dataType.getProperties().indexOf(property)).getName()).append(",");
                    } else {
                        sb.append(property.getName()).append("-").append(" null ").append(",");
                    }
                }
                log.error(sb.toString());
            }
            return orderedDynamicObject;
        }
    }

    /**
     * 给定查询条件,从基础资料缓存中获取Map数据
     * 与loadFromCache(Object[] pkArray, DynamicObjectType dt)方法类似
     */
    public static Map<Object, DynamicObject> loadFromCache(String entityName,
                                                           QFilter[] filters) {
        try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_READER,
                LOADFROMCACHE)) {
            if (span.isRealtime()) {
                span.addTag("entityName", entityName);
                span.addLocaleTag("filters", filters);
                span.fireEvent(null);
            }
            // Uses the full entity type, so all properties are loaded; unlike the type-based
            // overload, even a single id filter goes through the cached key lookup, and no debug
            // log is written.
            DynamicObjectType type = EntityMetadataCache
                    .getDataEntityType(entityName);
            List<Object> idList = new ArrayList<>();
            DataEntityCacheManager cacheManager = new DataEntityCacheManager(
                    type);
            Object[] pks = cacheManager.getCachePks(filters);
            if (pks == null) {
                try (DataSet ds = ORM.create().queryDataSet(
                        "BusinessDataReader.LoadFromCache", entityName, "id",
                        filters, null, -1, WithEntityEntryDistinctable.get())) {
                    ds.forEach(row -> idList.add(row.get(0)));
                }
                pks = idList.toArray();
                cacheManager.putCachePks(filters, pks);
            }
            // Loads through the key-based cache path with reference data on.
            return loadFromCache(pks, type);
        }
    }

    /**
     * 读取单个对象
     */
    public static Object read(
            Object pk,
            @Nonnull IDataEntityType type,
            Boolean loadReferenceData
            ) {
        try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_READER, READ)) {
            if (span.isRealtime()) {
                span.addTag(PARAM_PK, String.valueOf(pk));
                span.addTag(PARAM_TYPE, type.getName());
                span.addTag("loadReferenceData", String.valueOf(loadReferenceData));
                span.fireEvent(null);
            }
            // selectHeadOnly false, so entry collections are read with the head.
            return read(pk, type, loadReferenceData, false);
        }
    }

    //将复杂类型的List转换为Map<string, DynamicObject>
    private static void putDynamicObjectToMap(DynamicObjectType dt, Map<String, DynamicObject> oDynamicObject, DynamicObject[] objects) {
        // Objects whose primary key reads null are left out; a later object with the same key text
        // replaces an earlier one.
        ISimpleProperty primaryKey = dt.getPrimaryKey();
        for (DynamicObject o : objects) {
            Object pkValue = primaryKey.getValueFast(o);
            if (pkValue != null) {
                oDynamicObject.put(pkValue.toString(), o);
            }
        }
    }

    //读取单个对象
    private static Object read(Object pk, IDataEntityType type, Boolean loadReferenceData, boolean selectHeadOnly) {
        // Reads one object with the head-only flag set explicitly on each call; paging is not
        // configured on this path.
        IDataManager dataManager = DataManagerUtils.getDataManager(type);
        dataManager.setSelectHeadOnly(selectHeadOnly);

        Object obj = dataManager.read(pk);
        if (loadReferenceData && obj != null) {
            loadRefence(new Object[]{obj}, type);
        }
        return obj;
    }

    /**
     * Fills referenced objects into the given entities in place and returns nothing; callers pass
     * arrays of objects already read for type.
     */
    public static void loadRefence(Object[] dataEntitys, IDataEntityType type) {
        try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_READER, LOADREFENCE)) {
            if (span.isRealtime()) {
                span.addTag(PARAM_TYPE, type.getName());
                span.fireEvent(null);
            }

            CachedLoadReferenceObjectManager manager = new CachedLoadReferenceObjectManager(type, false);
            manager.Load(dataEntitys);
        }
    }

    /**
     * Reads many keys; for a gray metadata entity the same keys are read again from the
     * group-suffixed tables, and those rows replace or extend the normal rows.
     */
    private static Object[] read(@Nonnull IDataEntityType type, Object[] pkArray, boolean loadReferenceData, int start, int limit) {
        Object[] objects = readObject(pkArray, type, start, limit);
        IDataEntityType det = type;
        // Outside the gray metadata list the normal read is returned, and references are loaded
        // when the key lookup finds at least one read object.
        if (!isGrayFeatureMetaType(type.getName())) {
            Object[] results = sortObjectsByPks(type, pkArray, objects);
            if (loadReferenceData && results != null && results.length > 0) {
                loadRefence(objects, det);
            }
            return objects;
        }
        // The alias change is made on a clone, so type keeps its table name; a
        // CloneNotSupportedException is rethrown as KDException.
        try {
            det = (IDataEntityType) type.clone();
        } catch (CloneNotSupportedException e) {
            throw new KDException(e, BosErrorCode.bOS, new Object[]{e.getMessage()});
        }

        // Example: alias t_meta in gray group g1 becomes t_meta_g1, and each entry collection's
        // item type gets the same suffix.
        det.setAlias(getGrayTableName(det.getAlias()));
        List<ICollectionProperty> collProperties = det.getProperties().getCollectionProperties(true);
        for (ICollectionProperty collProp : collProperties) {
            if (collProp.getItemType() != null) {
                IDataEntityType collEntityType = collProp.getItemType();
                collEntityType.setAlias(getGrayTableName(collEntityType.getAlias()));
            }
        }
        // Gray rows win: a normal row whose key also appears in the gray read is replaced, and
        // gray rows with no normal match are appended.
        Object[] grayObjects = readObject(pkArray, det, start, limit);
        Object[] newObjects = mergeObject(objects, grayObjects);
        Object[] results = sortObjectsByPks(type, pkArray, newObjects);
        if (loadReferenceData && results != null && results.length > 0) {
            // References are loaded through det, the type that carries the gray aliases.
            loadRefence(newObjects, det);
        }
        return newObjects;
    }

    /**
     * Orders objects by pkArray, matching on key text; objects with null keys, null input keys and
     * unmatched keys are dropped, and a repeated key appears once, so pkArray [2,1] with objects
     * for 1 and 2 gives [obj2, obj1].
     */
    private static Object[] sortObjectsByPks(IDataEntityType type, Object[] pkArray, Object[] newObjects) {
        Map<String, Object> oDynamicObject = new HashMap<>();
        ISimpleProperty primaryKey = type.getPrimaryKey();
        for (Object o : newObjects) {
            Object pkValue = primaryKey.getValueFast(o);
            if (pkValue != null) {
                oDynamicObject.put(pkValue.toString(), o);
            }
        }

        Map<Object, Object> orderedDynamicObject = new LinkedHashMap<>();
        for (Object pk : pkArray) {
            if (pk == null) {
                continue;
            }
            Object dynamicObject = oDynamicObject.get(pk.toString());
            if (dynamicObject != null) {
                orderedDynamicObject.put(primaryKey.getValueFast(dynamicObject), dynamicObject);
            }
        }
        return orderedDynamicObject.values().toArray(new Object[0]);
    }

    /**
     * Matches on getPkValue equality and updates objects in place; e.g. normal rows 1,2,3 with
     * gray rows 2,4 give [1, gray 2, 3, gray 4].
     */
    private static Object[] mergeObject(Object[] objects, Object[] grayObjects) {
        // With one side null or empty the other is returned unchanged; both null, or a null normal
        // array with an empty gray array, give null.
        if (objects == null && grayObjects == null) {
            return null;
        } else if (grayObjects == null || grayObjects.length == 0) {
            return objects;
        } else if (objects == null || objects.length == 0) {
            return grayObjects;
        } else {
            Map<Object, Object> grayObjMap = new HashMap<>(30);
            for (Object grayObject : grayObjects) {
                IDataEntityBase dataEntity = (IDataEntityBase) grayObject;
                grayObjMap.put(dataEntity.getPkValue(), dataEntity);
            }
            for (int i = 0; i < objects.length; i++) {
                IDataEntityBase dataEntity = (IDataEntityBase) objects[i];
                Object pk = dataEntity.getPkValue();
                if (grayObjMap.containsKey(pk)) {
                    // remove uses each gray row once, so only unmatched gray rows are left to
                    // append.
                    objects[i] = grayObjMap.remove(pk);
                }
            }
            //再次确认灰度表所有数据对象都在数据对象中找到，并替换了，否则需要合并到原数据中
            if (grayObjMap.size() == 0) {
                return objects;
            }

            // Unmatched gray rows are appended in HashMap iteration order, which is unspecified;
            // copyOf keeps the runtime array type of objects.
            Object[] newObjs = Arrays.copyOf(objects, objects.length + grayObjMap.size());
            int i = objects.length;
            for (Object obj : grayObjMap.values()) {
                newObjs[i] = obj;
                i++;
            }
            return newObjs;
        }
    }

    /**
     * Builds a data manager for det, which may be the gray clone, and applies paging only for a
     * positive start and limit.
     */
    private static Object[] readObject(Object[] pkArray, IDataEntityType det, int start, int limit) {
        IDataManager dataManager = DataManagerUtils.getDataManager(det);

        if (start > 0)
            dataManager.setStartRowIndex(start);
        if (limit > 0)
            dataManager.setPageSize(limit);

        return dataManager.read(pkArray);
    }

    /**
     * True only when the current app group is gray and the entity name is in
     * grayFeatureMetaEntities.
     */
    private static boolean isGrayFeatureMetaType(String entityNumber) {
        if (AppGroupUtils.isGrayGroup()) {
            for (String gfEntityNumber : grayFeatureMetaEntities) {
                if (gfEntityNumber.equals(entityNumber)) {
                    return Boolean.TRUE;
                }
            }
        }
        return Boolean.FALSE;
    }

    /**
     * Outside a gray group the name is returned unchanged.
     */
    private static String getGrayTableName(String tabName) {
        if (AppGroupUtils.isGrayGroup()) {
            return String.format("%s_%s", tabName, AppGroupUtils.getCurrentAppGroup());
        }
        return tabName;
    }

    /**
     * Reads the per-tenant limit and falls back to 200000 when it is blank; a non-numeric value
     * makes Integer.parseInt throw NumberFormatException.
     */
    private static boolean isCacheFlowControl(DynamicObjectType dt, Object[] pkArray) {
        String cacheLimitStr = SystemPropertyUtils.getProptyByTenant("basedata.rediscache.limit", RequestContext.get().getTenantId());
        int cacheLimit = 200000;
        if (StringUtils.isNotBlank(cacheLimitStr)){
            cacheLimit = Integer.parseInt(cacheLimitStr);
        }

        // A key count equal to the limit still uses the cache: with the default, 200000 keys pass
        // and 200001 log up to 49 stack frames and return true.
        if(pkArray.length > cacheLimit){
            StringBuilder sb = new StringBuilder();
            StackTraceElement[] stes = Thread.currentThread().getStackTrace();
            int size = stes.length > 50 ? 50 : stes.length;
            for(int i= 1; i < size; i++){
                sb.append("\tat ").append(stes[i]);
            }
            log.info("exceed max cache limit:\n{}",sb);
            return true;
        }

        return false;
    }
}
