/*
 * Maps each given org ID to the ID of an accounting org (duty "10"). When bos_org has a
 * belongcorporation field, duty-10 orgs map to themselves and the rest are grouped under their
 * belongcorporation. recursionCorporationMap then climbs that chain, rewriting the shared
 * corporation-to-orgs map in place, so the map must be filled before that call and read only after
 * it. Orgs left unresolved, or every org when the field is absent, go to
 * getAccountUnitHistoryLogic.
 */
package kd.bos.ext.scmc.taxc.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * @Description 组织助手
 */
public class OrgHelper {

    /**
     * 根据传入的组织ID确定财务核算主体
     *
     * @param orgIds 业务范围或库存范围
     * @param params 查询参数 isBizUnit、isSearchUpward
     */
    public static Map<Long, Long> getCompanyByOrgAndCorporation(List<Long> orgIds, Map<String, Object> params) {
        // Both flags are cast to Boolean, so a non-Boolean value throws ClassCastException; absent
        // values default to isBizUnit false and isSearchUpward true.
        boolean isBizUnit = params != null && params.get("isBizUnit") != null ? (Boolean) params.get("isBizUnit") : false;
        boolean isSearchUpward = params != null && params.get("isSearchUpward") != null ? (Boolean) params.get("isSearchUpward") : true;
        MainEntityType bosOrgEntity = EntityMetadataCache.getDataEntityType("bos_org"); // 组织模型
        // Without a belongcorporation field the corporation path is skipped and the org-based
        // lookup handles every ID.
        if (bosOrgEntity.getAllFields().containsKey("belongcorporation")) {
            Map<Long, Long> companyResult = new HashMap<>();
            // 1、判断是否核算组织  组织职能 10-核算组织
            List<Long> currentAccountIDs = OrgUnitServiceHelper.filterOrgDuty(orgIds, "10");
            // 存在核算组织 结束
            orgIds.removeAll(currentAccountIDs);
            // The duty-10 IDs were just removed from orgIds in place, so the caller's list is
            // changed and must be mutable; each such org is its own answer.
            currentAccountIDs.forEach(s ->
                    companyResult.put(s, s));
            if (!orgIds.isEmpty()) {
                // 记录处理过的组织对象
                Set<Long> hasCorporationList = new HashSet<>();
                // 无法定位到的主体
                Set<Long> noCorporationList = new HashSet<>();
                // 记录法人和组织的映射关系
                Map<Long, Set<Long>> corporationMapOrg = new HashMap<>();
                // 2、返回法人组织
                try (DataSet orgSets = QueryServiceHelper.queryDataSet("getCompanyByOrgAndCorporation", "bos_org", "id,belongcorporation", new QFilter("id", "in", orgIds).toArray(), null)) {
                    for (Row row : orgSets) {
                        Long id = row.getLong("id");
                        Long belongcorporationID = row.getLong("belongcorporation");
                        // A null or non-positive belongcorporation counts as none, and the org
                        // goes to the org-based lookup.
                        if (belongcorporationID != null && belongcorporationID > 0) {
                            hasCorporationList.add(belongcorporationID);
                            Set<Long> idList = corporationMapOrg.computeIfAbsent(belongcorporationID, s -> new HashSet<>());
                            idList.add(id);
                        } else {
                            // 未找到法人组织右基于当前组织推导
                            noCorporationList.add(id);
                        }
                    }
                }
                // Example: org A belongs to C1 (no duty 10), and C1 belongs to C2 (duty 10). The
                // map starts as {C1:{A}}. Round one moves A to give {C2:{A}}. Round two finds C2
                // has duty 10 and stops, so A maps to C2.
                recursionCorporationMap(hasCorporationList, corporationMapOrg, 0);
                // 把法人的结果返回
                corporationMapOrg.forEach((corporationID, idList) -> {
                    idList.forEach(s -> companyResult.put(s, corporationID));
                });
                // 挂靠法人未能定位到核算组织的组织，同样基于组织逻辑推导
                orgIds.stream().filter(s -> !companyResult.containsKey(s)).forEach(noCorporationList::add);
                // Org IDs still missing from the result were added just above. These include IDs
                // with no bos_org row and orgs whose corporation chain ended without an accounting
                // org; the Set keeps each ID once.
                if (!noCorporationList.isEmpty()) {
                    // 独立维护其核算主体，最终逻辑还是基于组织逻辑，在来考虑存在无法定位的组织
                    companyResult.putAll(getAccountUnitHistoryLogic(new ArrayList<>(noCorporationList), isBizUnit, isSearchUpward));
                }
            }
            return companyResult;
        } else {
            // 3、获取组织核算组织
            return getAccountUnitHistoryLogic(orgIds, isBizUnit, isSearchUpward);
        }
    }

    /**
     * 递归处理法人
     *
     * @param corporationList  业务方法入参 的组织ID
     * @param corporationMapOrg 挂靠法人关系
     */
    private static void recursionCorporationMap(Set<Long> corporationList, Map<Long, Set<Long>> corporationMapOrg, int level) {
        // Each call is one round: duty-10 keys stay in corporationMapOrg as final answers, and the
        // other keys are looked up and replaced by their own belongcorporation.
        if (!corporationList.isEmpty()) {
            level += 1 ;
            // At most ten rounds run; keys still pending at the limit stay in the map, and the
            // caller maps their orgs to those keys.
            if (level>10){
                return;
            }
            // 1、判断是否核算组织  组织职能 10-核算组织
            List<Long> corporationAccountIDs = OrgUnitServiceHelper.filterOrgDuty(new ArrayList<>(corporationList), "10");
            // 存在核算组织 结束
            corporationList.removeAll(corporationAccountIDs);
            if (!corporationList.isEmpty()) {
                Set<Long> hasCorporationList = new HashSet<>();
                // 2、返回法人组织
                try (DataSet orgSets = QueryServiceHelper.queryDataSet("getCompanyByOrgAndCorporation", "bos_org", "id,belongcorporation", new QFilter("id", "in", corporationList).toArray(), null)) {
                    for (Row row : orgSets) {
                        Long id = row.getLong("id");
                        Long belongcorporationID = row.getLong("belongcorporation");
                        // A corporation pointing to itself is treated like one with none, which
                        // also stops a one-step cycle.
                        if (belongcorporationID != null && belongcorporationID > 0 && !id.equals(belongcorporationID)) {
                            hasCorporationList.add(belongcorporationID);
                            Set<Long> idList = corporationMapOrg.computeIfAbsent(belongcorporationID, s -> new HashSet<>());
                            // 原来已经塞进去的组织，以为存在递归，所以如果这个组织的上级存在法人数据 这个结果引用数据需要挂载到法人上
                            Set<Long> transferIDs = corporationMapOrg.remove(id);
                            // Orgs already gathered under this corporation move onto its parent,
                            // so the next round carries them further up.
                            if (transferIDs != null) {
                                idList.addAll(transferIDs);
                            }
                        } else {
                            // 未找到法人组织或给组织本身是法人组织 这个组织的引用数据不进行传递，其下组织由调用方基于组织逻辑推导
                            corporationMapOrg.remove(id);
                        }
                    }
                }
                // Only parents found in this round are checked next; keys removed in the else
                // branch drop their orgs from the map, so the caller sends those orgs to the
                // org-based lookup.
                if (!hasCorporationList.isEmpty()) {
                    recursionCorporationMap(hasCorporationList, corporationMapOrg, level);
                }
            }
        }
    }

    /**
     * Passes 15 as the first argument to getAccountingBizUnit along with both flags; orgs whose
     * entry is null or has no id are left out of the result rather than mapped to null.
     */
    private static Map<Long, Long> getAccountUnitHistoryLogic(List<Long> noCorporationList, Boolean isBizUnit, Boolean isSearchUpward) {
        // 独立维护其核算主体，最终逻辑还是基于组织逻辑，在来考虑存在无法定位的核算组织
        Map<Long, Long> companyResult = new HashMap<>();
        // 独立维护的组织 查询核算组织的历史版本
        long SCHEMA_ORGUNIT_ID = 15L;
        Map<Long, Map<String, Object>> accountingCompanyMapResult = OrgUnitServiceHelper.getAccountingBizUnit(SCHEMA_ORGUNIT_ID, noCorporationList, isBizUnit, isSearchUpward);
        accountingCompanyMapResult.forEach((orgID, orgIDToCompanyMap) -> {
            if (orgIDToCompanyMap != null && orgIDToCompanyMap.get("id") != null) {
                companyResult.put(orgID, (Long) orgIDToCompanyMap.get("id"));
            }
        });
        return companyResult;
    }


}
