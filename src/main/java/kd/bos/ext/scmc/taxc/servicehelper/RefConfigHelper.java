/*
 * Reads enabled msbd_refconfig records that match a business entity (bizobject) and a referenced
 * entity key, limited by org scope, and turns them into recalculation mappings or per-org field
 * entries. The recalculation methods use getFieldEntryMapping to tell whether each business field
 * sits in an entry, and which entry. batchGetRefConfigInfo uses buildConfigEntries to split dotted
 * field keys. Four of the five query methods catch any exception, log it at info level and return
 * an empty collection or false, so a failure looks the same as having no configuration.
 * isExistTracingBillNote lets exceptions reach the caller.
 */
package kd.bos.ext.scmc.taxc.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.ext.scmc.taxc.RefConfigFieldInfo;
import kd.bos.ext.scmc.taxc.RefConfigReCalMapping;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * @Description 引用实体配置助手
 */
public class RefConfigHelper {
    private static Log logger = LogFactory.getLog(RefConfigHelper.class);

    /**
     * Builds one mapping per returned row of enabled configs for the bill and referenced entity
     * that are GLOBAL or assigned to orgId; an empty billEntityKey returns an empty list without
     * querying.
     */
    public static List<RefConfigReCalMapping> getRefConfigReCalInfo(String billEntityKey, String refEntityKey, Long orgId) {
        List<RefConfigReCalMapping> refConfigReCalInfo = new ArrayList<>(16);
        if(StringUtils.isEmpty(billEntityKey)) {
            return refConfigReCalInfo;
        }
        try {
            String selectFields = "bizobject,orgentity.org,refentity.refentitykey,refentity.recalentity.calfield,refentity.recalentity.bizfield";
            String configEntity = "msbd_refconfig";
            // 启用状态
            QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
            // 业务实体
            QFilter bizObjectFilter = new QFilter("bizobject", "=", billEntityKey);
            // 引用实体
            QFilter refEntityFilter = new QFilter("refentity.refentitykey", "=", refEntityKey);
            // 组织
            QFilter orgScopeFilter = new QFilter("orgscope", "=", "GLOBAL");
            // With a null orgId no org clause is added, so only GLOBAL configs match.
            if (orgId != null) {
                orgScopeFilter.or(new QFilter("orgentity.org", "=", orgId));
            }
            QFilter[] filters = {bizObjectFilter, enableFilter, refEntityFilter,orgScopeFilter};
            DynamicObjectCollection refInfo = QueryServiceHelper.query(configEntity, selectFields, filters);
            if( refInfo == null || refInfo.isEmpty()) {
                return refConfigReCalInfo;
            }
            // 获取字段实体关系
            Map<String, String> entryFields = getFieldEntryMapping(billEntityKey);
            for(DynamicObject ref : refInfo) {
                String calField = ref.getString("refentity.recalentity.calfield");
                String bizField = ref.getString("refentity.recalentity.bizfield");
                // A bizField missing from the entry map is treated as a header field, so it gets
                // isEntry false and an empty entryKey rather than null.
                Boolean isEntry = entryFields.containsKey(bizField);
                String entryKey = "";
                if(isEntry) {
                    entryKey = entryFields.get(bizField);
                }
                RefConfigReCalMapping refConfigReCalMapping =  new RefConfigReCalMapping(calField,bizField,isEntry,entryKey);
                refConfigReCalInfo.add(refConfigReCalMapping);
            }
            return refConfigReCalInfo;
        } catch (Exception e) {
            // Any failure, including a metadata lookup error, yields an empty list, never partial
            // results.
            logger.info("获取引用实体配置信息异常",e);
            return new ArrayList<>();
        }
    }

    /**
     * 获取字段实体关系
     * @param entityKey
     * @return
     */
    public static Map<String,String> getFieldEntryMapping(String entityKey){
        // Maps each field key of every entry whose name does not end in _lk to that entry's name.
        // Header fields are never added, so callers read a missing key as a header field. If two
        // entries share a field key, the entry visited last wins. A null entity type gives an
        // empty map.
        Map<String, String> entryFieldMap = new HashMap<>(16);
        // 出缓存中获取实体
        MainEntityType bizEntityType = EntityMetadataCache.getDataEntityType(entityKey);
        if (bizEntityType != null) {
            Map<String, EntityType> entityTypes = bizEntityType.getAllEntities();
            for (EntityType entityType : entityTypes.values()) {
                if (entityType instanceof EntryType && !entityType.getName().endsWith("_lk")) {
                    Map<String, IDataEntityProperty> fields = entityType.getFields();
                    String entryKey = entityType.getName();
                    for (Map.Entry<String, IDataEntityProperty> entity : fields.entrySet()) {
                        String fieldKey = entity.getKey();
                        // Only fields that findProperty resolves on this entry type are recorded;
                        // the rest are skipped.
                        DynamicProperty findProperty = (DynamicProperty)entityType.findProperty(fieldKey);
                        if (findProperty == null) {
                            continue;
                        }
                        entryFieldMap.put(fieldKey, entryKey);
                    }
                }
            }
        }
        return entryFieldMap;
    }


    /**
     * Reports whether runtime entity metadata for the msbd_refconfig form can be read; an empty
     * form ID returns false without reading metadata.
     */
    public static boolean hasRefConfigMateData(){
        String entityId = MetadataDao.getIdByNumber("msbd_refconfig", MetaCategory.Form);
        if (StringUtils.isEmpty(entityId)) {
            return false;
        }
        EntityMetadata entityMetadata = (EntityMetadata)MetadataDao.readRuntimeMeta(entityId, MetaCategory.Entity);
        return entityMetadata != null;
    }

    /**
     * 是否跟踪税金
     * @param orgId
     * @param billEntity
     * @param refEntityKey
     * @return
     */
    public static boolean isEnableTracingTax(Long orgId,String billEntity,String refEntityKey){
        try {
            // 无单据编码，不跟踪
            if(billEntity == null) {
                return false;
            }
            // A null orgId becomes 0, so only GLOBAL configs or configs assigned to org 0 can
            // match.
            orgId = orgId == null ? 0 : orgId;
            String selectFields = "id";
            String configEntity = "msbd_refconfig";
            // 启用状态
            QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
            // 业务实体
            QFilter bizObjectFilter = new QFilter("bizobject", "=", billEntity);
            // 引用实体
            QFilter refEntityFilter = new QFilter("refentity.refentitykey", "=", refEntityKey);
            // 组织
            QFilter orgScopeFilter = new QFilter("orgscope", "=", "GLOBAL");
            orgScopeFilter.or(new QFilter("orgentity.org", "=", orgId));
            QFilter[] filters = {bizObjectFilter, enableFilter, refEntityFilter,orgScopeFilter};
            // Only ids are loaded, through the business-data cache; one or more matches means
            // tracing is on.
            Map<Object, DynamicObject> refInfo = BusinessDataServiceHelper.loadFromCache(configEntity, selectFields, filters);
            return refInfo != null && !refInfo.isEmpty();
        } catch (Exception e) {
            logger.info("获取引用实体配置信息异常",e);
            return false;
        }
    }

    /**
     * 批量获取引用实体配置信息
     * @param orgIds
     * @param refEntityKey
     * @param billEntityKey
     * @return
     */
    public static Map<Long, RefConfigFieldInfo> batchGetRefConfigInfo(Set<Long> orgIds, String refEntityKey, String billEntityKey) {
        Map<Long, RefConfigFieldInfo> result = new HashMap<>(16);
        // Empty inputs return an empty map without querying.
        if(StringUtils.isEmpty(billEntityKey) || orgIds == null || orgIds.isEmpty()) {
            return result;
        }
        try {
            // 查询字段
            String selectFields = "id,orgscope,orgentity.org,refentity.refentitykey,refentity.fieldentity.fieldkey,refentity.fieldentity.visible";
            String configEntity = "msbd_refconfig";
            // 启用状态
            QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
            // 业务实体
            QFilter bizObjectFilter = new QFilter("bizobject", "=", billEntityKey);
            // 引用实体
            QFilter refEntityFilter = new QFilter("refentity.refentitykey", "=", refEntityKey);
            // 组织范围 = 全部(GLOBAL) | orgIds
            QFilter orgScopeFilter = new QFilter("orgscope", "=", "GLOBAL");
            orgScopeFilter.or(new QFilter("orgentity.org", "in", orgIds));
            QFilter[] filters = {bizObjectFilter, enableFilter, refEntityFilter, orgScopeFilter};
            DynamicObjectCollection refInfo = QueryServiceHelper.query(configEntity, selectFields, filters);
            if(refInfo == null || refInfo.isEmpty()) {
                return result;
            }
            // 分组：按组织
            Map<Long, List<DynamicObject>> orgConfigMap = new HashMap<>();
            List<DynamicObject> globalConfig = new ArrayList<>();
            // Rows are split by scope: GLOBAL rows go into one list, and the rest are grouped by
            // orgentity.org. Non-GLOBAL rows with a null org are dropped.
            for (DynamicObject item : refInfo) {
                String orgScope = item.getString("orgscope");
                if ("GLOBAL".equals(orgScope)) {
                    globalConfig.add(item);
                } else {
                    Long orgId = item.getLong("orgentity.org");
                    if (orgId != null) {
                        orgConfigMap.computeIfAbsent(orgId, k -> new ArrayList<>()).add(item);
                    }
                }
            }
            // 如果存在GLOBAL配置，全组织适用该配置
            if (!globalConfig.isEmpty()) {
                // A single GLOBAL row is enough: every requested org then shares one
                // RefConfigFieldInfo instance, flagged true and built from GLOBAL rows only, and
                // org-specific rows are ignored.
                List<RefConfigFieldInfo.RefConfigFieldEntry> globalConfigEntry = buildConfigEntries(globalConfig);
               RefConfigFieldInfo refConfigFieldInfo = new RefConfigFieldInfo(true, refEntityKey, globalConfigEntry);
               for(Long orgId : orgIds) {
                    result.put(orgId, refConfigFieldInfo);
                }
                return result;
            }
            // GLOBAL不存在，按精确信息
            for (Long orgId : orgIds) {
                // Without GLOBAL rows, each org with rows gets its own info flagged false, and
                // orgs with no rows are absent. Example: orgIds {1, 2} with rows only for org 1
                // gives {1: info(false)}.
                List<DynamicObject> orgConfigs = orgConfigMap.get(orgId);
                if (orgConfigs != null && !orgConfigs.isEmpty()) {
                    List<RefConfigFieldInfo.RefConfigFieldEntry> orgConfigEntries = buildConfigEntries(orgConfigs);
                   RefConfigFieldInfo refConfigFieldInfo = new RefConfigFieldInfo(false, refEntityKey, orgConfigEntries);
                    result.put(orgId, refConfigFieldInfo);
                }
            }
        } catch (Exception e) {
            logger.info("获取引用实体配置信息异常",e);
            // A failure discards any orgs already filled in.
            return new HashMap<>();
        }
        return result;
    }


    /**
     * 批量获取单个引用实体的可重算字段配置信息
     * @param billEntityKey 业务实体编码
     * @param refEntityKey 引用实体编码
     * @param orgIds 组织ID集合
     * @return 按组织分组的重算配置信息 Map<组织ID, List<RefConfigReCalMapping>>
     */
    public static Map<Long, List<RefConfigReCalMapping>> batchGetSingleRefConfigReCalInfo(
            String billEntityKey, String refEntityKey, Set<Long> orgIds) {
        Map<Long, List<RefConfigReCalMapping>> result = new HashMap<>(16);
        // Empty inputs return an empty map without querying.
        if (StringUtils.isEmpty(billEntityKey) || orgIds == null || orgIds.isEmpty()) {
            return result;
        }
        try {
            String selectFields = "bizobject,orgentity.org,refentity.refentitykey,refentity.recalentity.calfield,refentity.recalentity.bizfield";
            String configEntity = "msbd_refconfig";
            // 启用状态
            QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
            // 业务实体
            QFilter bizObjectFilter = new QFilter("bizobject", "=", billEntityKey);
            // 引用实体
            QFilter refEntityFilter = new QFilter("refentity.refentitykey", "=", refEntityKey);
            // 组织范围 = orgIds
            QFilter orgScopeFilter = new QFilter("orgentity.org", "in", orgIds);
            // This filter has no GLOBAL clause, so GLOBAL configs are never returned here, unlike
            // in the other methods.
            QFilter[] filters = {bizObjectFilter, enableFilter, refEntityFilter,orgScopeFilter};
            DynamicObjectCollection refInfo = QueryServiceHelper.query(configEntity, selectFields, filters);
            if(refInfo == null || refInfo.isEmpty()) {
                return result;
            }
            // 获取字段实体关系
            Map<String, String> entryFields = getFieldEntryMapping(billEntityKey);
            // 按组织分组构建结果
            for (DynamicObject ref : refInfo) {
                String calField = ref.getString("refentity.recalentity.calfield");
                String bizField = ref.getString("refentity.recalentity.bizfield");
                // Mappings are grouped by the row's orgentity.org; a null org would become a null
                // map key.
                Long orgId = ref.getLong("orgentity.org");
                // Entry membership is decided the same way as in getRefConfigReCalInfo, from the
                // bill entity's entry-field map.
                Boolean isEntry = entryFields.containsKey(bizField);
                String entryKey = "";
                if(isEntry) {
                    entryKey = entryFields.get(bizField);
                }
                RefConfigReCalMapping refConfigReCalMapping = new RefConfigReCalMapping(calField, bizField, isEntry, entryKey);
                result.computeIfAbsent(orgId, k -> new ArrayList<>()).add(refConfigReCalMapping);
            }
        } catch (Exception e) {
            logger.info("获取引用实体配置信息异常", e);
            // Partial results are dropped on failure.
            return new HashMap<>();
        }
        return result;
    }


    /**
     * 构建配置条目列表
     * @param configItems 配置项列表
     * @return 配置条目 List
     */
    private static List<RefConfigFieldInfo.RefConfigFieldEntry> buildConfigEntries(List<DynamicObject> configItems) {
        // Produces one entry per config row, in input order, even when fieldKey is null or empty.
        // Such an entry has a null field and entity key and isEntry false.
        List<RefConfigFieldInfo.RefConfigFieldEntry> entries = new ArrayList<>();
        for (DynamicObject item : configItems) {
            String fieldKey = item.getString("refentity.fieldentity.fieldkey");
            Boolean visibleObj = item.getBoolean("refentity.fieldentity.visible");
            // A null visible flag is treated as hidden.
            boolean visible = visibleObj != null ? visibleObj : false;
            String field = null;
            String entityKey = null;
            boolean isEntry = false;
            if (fieldKey != null && !fieldKey.isEmpty()) {
                // The key is split at its last dot: a.b.c gives entityKey a.b, field c and isEntry
                // true. A key with no dot is a header field with a null entityKey.
                if (fieldKey.contains(".")) {
                    // 分录字段
                    field = fieldKey.substring(fieldKey.lastIndexOf(".") + 1);
                    entityKey = fieldKey.substring(0, fieldKey.lastIndexOf("."));
                    isEntry = true;
                } else {
                    // 表头字段
                    field = fieldKey;
                    isEntry = false;
                }
            }
            RefConfigFieldInfo.RefConfigFieldEntry refConfigFieldEntry = new RefConfigFieldInfo.RefConfigFieldEntry(field, entityKey, isEntry, visible);
            entries.add(refConfigFieldEntry);
        }
        return entries;
    }

    /**
     * 判断是否存在开单配置
     * @param billEntity
     * @param refEntityKey
     * @return
     */
    public static boolean isExistTracingBillNote(String billEntity, String refEntityKey) {
        // 启用状态
        QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
        // 业务实体
        QFilter bizObjectFilter = new QFilter("bizobject", "=", billEntity);
        // 引用实体
        QFilter refEntityFilter = new QFilter("refentity.refentitykey", "=", refEntityKey);
        // Org scope is not checked, so any enabled config for the bill and referenced entity
        // counts. With no try/catch, query errors reach the caller.
        return QueryServiceHelper.exists("msbd_refconfig", new QFilter[]{bizObjectFilter, enableFilter, refEntityFilter});

    }


}
