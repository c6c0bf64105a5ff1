/*
 * Checks that each bill in the batch agrees with its upstream orders, contracts or finance bills
 * on the receipt/payment dimension, and adds a fatal error for every disagreement. validate hands
 * the batch to doValidate, which runs a fixed sequence: a config check, collecting header
 * dimension ids, finding upstream bills per entry row, loading upstream dimension ids, preloading
 * field mappings, loading upstream entries, then comparing. Two comparisons are made: first the
 * header dimension of the current and upstream bill, then, row by row, the entry fields that the
 * dimension's mapping names on each side. The steps share state only through the maps doValidate
 * passes along, and batchLoadUpstreamBills must run after preloadDimMappings because it reads the
 * mapping cache that step fills.
 */
package kd.bos.ext.scmc.validation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

public class RecPayDimensionValidate extends AbstractValidator {

	private static final Log logger = LogFactory.getLog(RecPayDimensionValidate.class);

	/**
	 * Header reference fields that hold the dimension; purchase-side entities use the pay field
	 * and sales-side entities the receive field, as chosen by getDimFieldName.
	 */
	private static final String BILL_PAY_DIMENSION = "paydimension";
	private static final String BILL_REC_DIMENSION = "recdimension";

	/**
	 * Entity numbers recognised as upstream sources; any other entity met on a link gets priority
	 * MAX_VALUE and is treated as an intermediate bill to trace through.
	 */
	private static final String ENTITY_PUR_ORDER = "pm_purorderbill";
	private static final String ENTITY_SAL_ORDER = "sm_salorder";
	private static final String ENTITY_PUR_CONTRACT = "conm_purcontract";
	private static final String ENTITY_SAL_CONTRACT = "conm_salcontract";
	private static final String ENTITY_BD_RECPAYDIMEMBER = "bd_recpaydimember";


	/**
	 * Grouped with the purchase order everywhere: same priority, pay dimension, and the purchase
	 * contract as its fallback contract.
	 */
	private static final String ENTITY_SCPO = "sctm_scpo";
	/**
	 * Old-style entry fields on billentry that carry a contract bill id and contract entry id,
	 * read by fallbackConBillLink when no link row points to a contract.
	 */
	private static final String CON_BILL_ID = "conbillid";
	private static final String CON_BILL_ENTRY_ID = "conbillentryid";

	private static final String ENTITY_AP_FINAPBILL = "ap_finapbill";
	private static final String ENTITY_AR_FINARBILL = "ar_finarbill";

	/**
	 * 最大上游查找层级，超过此层级停止递归
	 */
	private static final int MAX_UPSTREAM_DEPTH = 50;

	/**
	 * Ranks an upstream entity so that, when BOTP tracing through an intermediate bill reaches
	 * several sources, only the lowest number is kept: orders 1, contracts 2, finance bills 3. For
	 * example, a trace reaching both a purchase contract (2) and a purchase order (1) keeps only
	 * the order links. MAX_VALUE means the entity is not a source; loadUpstreamBills and
	 * collectUpstreamNodes then trace further up through it.
	 */
	private int getUpstreamPriority(String entityNumber) {
		if (ENTITY_PUR_ORDER.equals(entityNumber)
				|| ENTITY_SAL_ORDER.equals(entityNumber)
				|| ENTITY_SCPO.equals(entityNumber)) {
			return 1;
		}
		if (ENTITY_PUR_CONTRACT.equals(entityNumber) || ENTITY_SAL_CONTRACT.equals(entityNumber)) {
			return 2;
		}
		if (ENTITY_AP_FINAPBILL.equals(entityNumber) || ENTITY_AR_FINARBILL.equals(entityNumber)) {
			return 3;
		}
		return Integer.MAX_VALUE;
	}

	/**
	 * Null means the entity has no dimension field known here: getDimId then returns null,
	 * loadUpstreamDimIds skips the entity, and doValidate skips the header comparison for that
	 * pair.
	 */
	private String getDimFieldName(String entityNumber) {
		if (ENTITY_PUR_ORDER.equals(entityNumber) || ENTITY_PUR_CONTRACT.equals(entityNumber) || ENTITY_SCPO.equals(entityNumber) || ENTITY_AP_FINAPBILL.equals(entityNumber)) {
			return BILL_PAY_DIMENSION;
		}
		if (ENTITY_SAL_ORDER.equals(entityNumber) || ENTITY_SAL_CONTRACT.equals(entityNumber) || ENTITY_AR_FINARBILL.equals(entityNumber)) {
			return BILL_REC_DIMENSION;
		}
		return null;
	}

	/**
	 * Adds the entry, link subentry and old contract fields so they are present on the data
	 * entities handed to validate; the link and entry names listed here are fixed to billentry.
	 */
	@Override
	public Set<String> preparePropertys() {
		Set<String> fields = super.preparePropertys();
		// 单身 + 单身老字段
		fields.add("billentry");
		fields.add("billentry.material");
		fields.add("billentry.expenseitem");
		// 单身项目和 WBS
		fields.add("billentry.project");
		fields.add("billentry.wbs");
		// 单身关联关系字段
		fields.add("billentry_lk");
		fields.add("billentry_lk_sbillid");
		fields.add("billentry_lk_sid");
		fields.add("billentry_lk_stableid");
		// 老版本分录映射字段（简化关联单身）
		fields.add("billentry.conbillid");
		fields.add("billentry.conbillentryid");
		return fields;
	}

	/**
	 * Any exception from the checks is logged and not rethrown, so a failure adds no error message
	 * for the batch and the operation is not blocked by it.
	 */
	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		if (dataEntities == null || dataEntities.length == 0) {
			return;
		}
		try {
			doValidate(dataEntities);
		} catch (Exception e) {
			logger.error("收付款维度一致性校验异常", e);
		}
	}

	/**
	 * 核心校验逻辑
	 *
	 * @param dataEntities 待校验单据数组
	 */
	private void doValidate(ExtendedDataEntity[] dataEntities) {
		// The entity name comes from the first bill only; every later step treats all bills in the
		// batch as this entity.
		String curEntityName = dataEntities[0].getDataEntity().getDataEntityType().getName();

		// ==================== 1. 快速退出快速判断：维度字段是否启用 ====================
		boolean hasEnabledDimFields = hasEnabledDimFields(curEntityName);
		if (!hasEnabledDimFields) {
			return;
		}

		// ==================== 2.记录所有数据，收集当前单据维度
		Map<Long, ExtendedDataEntity> extDataMap = new HashMap<>(dataEntities.length);
		Map<Long, Long> curDimIdMap = new HashMap<>(dataEntities.length);
		String curDimFieldName = getDimFieldName(curEntityName);
		for (ExtendedDataEntity extData : dataEntities) {
			DynamicObject bill = extData.getDataEntity();
			Long billId = (Long) bill.getPkValue();
			extDataMap.put(billId, extData);
			curDimIdMap.put(billId, getDimId(bill, curDimFieldName));
		}

		// ==================== 3. 加载各单据上游单据 ====================
		Map<Long, List<UpstreamBillInfo>> billUpstreamMap = loadUpstreamBills(curEntityName, dataEntities);
		if (billUpstreamMap.isEmpty()) {
			return;
		}

		// ==================== 4. 预加载所有维度映射 ====================
		Map<String, Map<String, Object>> dimMappingCache = new HashMap<>(8);
		Map<Long, Long> upDimIdMap = loadUpstreamDimIds(billUpstreamMap);
		preloadDimMappings(dimMappingCache, curEntityName, curDimIdMap, billUpstreamMap, upDimIdMap);
		// When the preload returned no mapping at all, the method returns here before the header
		// comparison, so neither kind of error is added for this batch.
		if (dimMappingCache.isEmpty()) {
			return;
		}

		// ==================== 5. 批量加载上游单据数据 ====================
		Map<Long, DynamicObject> upBillDataMap = batchLoadUpstreamBills(billUpstreamMap, upDimIdMap, dimMappingCache);

		// ==================== 6. 遍历填充错误信息====================
		for (Map.Entry<Long, List<UpstreamBillInfo>> entry : billUpstreamMap.entrySet()) {
			Long curBillId = entry.getKey();
			List<UpstreamBillInfo> upList = entry.getValue();
			ExtendedDataEntity extData = extDataMap.get(curBillId);
			Long curDimId = curDimIdMap.get(curBillId);

			for (UpstreamBillInfo upInfo : upList) {
				Long upDimId = upDimIdMap.get(upInfo.billId);
				// Header comparison, done only when both entities have a dimension field.
				// Objects.equals treats a missing id as a value: current null against upstream
				// 1001, or current 1001 against an upstream with no dimension (absent from
				// upDimIdMap), both count as mismatches. One message is added per upstream bill
				// and the field-level check for it is skipped.
				if (curDimFieldName != null && getDimFieldName(upInfo.entityNumber) != null && !Objects.equals(curDimId, upDimId)) {
					// Row numbers of the current rows linked to this upstream bill; 0 marks a link
					// without a row number and is dropped.
					List<Integer> rowNos = new ArrayList<>();
					for (EntryRowLink link : upInfo.rowLinks) {
						if (link.curRowNo > 0) {
							rowNos.add(link.curRowNo);
						}
					}
					String errorMsg = buildDimensionMismatchMsg(extData, upInfo, rowNos);
					addFatalErrorMessage(extData, errorMsg);
					continue;
				}

				// Reached only when the header check passed or was skipped; without an upstream
				// dimension there is no mapping to compare rows against.
				if (upDimId == null || upDimId == 0L) continue;

				// When the current bill has no dimension (its entity has no known dimension field,
				// so the header check was skipped), the upstream id is used to look up the current
				// entity's mapping; preloadDimMappings requests those ids under the current entity
				// for this reason.
				Long effectiveCurDimId = (curDimId != null && curDimId != 0L) ? curDimId : upDimId;
				Map<String, Object> curMapping = getDimMapping(dimMappingCache, curEntityName, effectiveCurDimId);
				Map<String, Object> upMapping = getDimMapping(dimMappingCache, upInfo.entityNumber, upDimId);

				if (upInfo.rowLinks.isEmpty()) continue;

				DynamicObject curBill = extData.getDataEntity();
				DynamicObject upBill = upBillDataMap.get(upInfo.billId);
				if (upBill == null) continue;

				// Keys are row number, a bar, then the full field path; values repeat the row
				// number.
				Map<String, Integer> mismatches = findMismatchByMapping(curBill, curMapping, upBill, upMapping, upInfo.rowLinks);
				if (mismatches.isEmpty()) continue;

				// 按 rowNo 分组：每个当前行一条错误信息
				Map<Integer, List<String>> rowFieldsMap = new LinkedHashMap<>();
				for (Map.Entry<String, Integer> mismatch : mismatches.entrySet()) {
					// Strips the row prefix, for example 3|billentry.material becomes
					// billentry.material filed under row 3; LinkedHashMap keeps rows in the order
					// mismatches were found.
					String fieldPath = mismatch.getKey().substring(mismatch.getKey().indexOf('|') + 1);
					rowFieldsMap.computeIfAbsent(mismatch.getValue(), k -> new ArrayList<>()).add(fieldPath);
				}
				for (Map.Entry<Integer, List<String>> rowEntry : rowFieldsMap.entrySet()) {
					// The row number is -1 when getRowNoByRef could not locate the row, and
					// buildErrorMsg then uses the format without a row.
					String errorMsg = buildErrorMsg(extData, upInfo, rowEntry.getValue(), rowEntry.getKey());
					addFatalErrorMessage(extData, errorMsg);
				}
			}
		}

	}

	/**
	 * 快速判断当前实体是否有启用的收付款维度字段
	 *
	 * @param entityName 业务实体标识
	 * @return true=有启用字段, false=无
	 */
	private boolean hasEnabledDimFields(String entityName) {
		// A single exists query on the member configuration: enable equal to 1 and the mapped
		// business bill equal to this entity.
		QFilter enableFilter = new QFilter("enable", "=", "1");
		QFilter entityFilter = new QFilter("colmap.businessbill", "=", entityName);
		return QueryServiceHelper.exists(ENTITY_BD_RECPAYDIMEMBER, new QFilter[]{enableFilter, entityFilter});
	}

	/**
	 * 加载当前单据的所有上游业务单据（按分录行级追踪）
	 * <p>
	 * 扫描每张当前单的每个关联单身分录，收集所有非直接源单据（priority=MAX_VALUE 的实体）
	 * 对这些"落到单据"记录其中间单据 ID、落到单据的实体和单据 ID
	 * 然后一次性 BOTP 追踪每个中间单据的上游，并将最终优先级上游直接关联回当前单据分录行
	 * </p>
	 *
	 * @param curEntityName 当前实体标识
	 * @param dataEntities  当前校验单据列表
	 * @return Map<当前单据ID, List < 上游单据信息>>
	 */
	private Map<Long, List<UpstreamBillInfo>> loadUpstreamBills(String curEntityName, ExtendedDataEntity[] dataEntities) {
		// The first pass handles rows whose link points straight at a source entity; rows pointing
		// elsewhere are queued, and the second pass resolves them through BOTP and merges the
		// results into the same map.
		Map<Long, List<UpstreamBillInfo>> result = new HashMap<>(dataEntities.length);
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(curEntityName);

		// 第一遍扫描：直接处理源单（priority < MAX_VALUE），收集落单据为批量追踪
		Map<String, Set<Long>> intermediateEntities = new HashMap<>(4);
		Map<String, List<Object[]>> pendingMap = new HashMap<>();

		// Shared with traceFurtherViaBotp and collectUpstreamNodes so each table id is resolved
		// once; a null result is not stored by computeIfAbsent and is resolved again on the next
		// encounter.
		Map<Long, TableDefine> tableDefineCache = new HashMap<>(8);

		for (ExtendedDataEntity extData : dataEntities) {
			DynamicObject bill = extData.getDataEntity();
			Long curBillId = (Long) bill.getPkValue();
			Map<Long, UpstreamBillInfo> upMap = new HashMap<>(4);

			for (EntityType entity : dataEntityType.getAllEntities().values()) {
				// Picks every link subentity whose parent is an entry, not the header: the parent
				// name is the entry key and the link's own name prefixes its source fields.
				if (entity instanceof LinkEntryType && !(entity.getParent() instanceof MainEntityType)) {
					String entryKey = entity.getParent().getName();
					String entryLkKey = entity.getName();

					DynamicObjectCollection entries = bill.getDynamicObjectCollection(entryKey);
					if (entries == null || entries.isEmpty()) {
						continue;
					}

					// For a link named billentry_lk these become billentry_lk_sbillid,
					// billentry_lk_sid and billentry_lk_stableid.
					String sBillIdKey = entryLkKey + "_sbillid";
					String sIdKey = entryLkKey + "_sid";
					String sTableIdKey = entryLkKey + "_stableid";

					for (int rowIdx = 0; rowIdx < entries.size(); rowIdx++) {
						DynamicObject row = entries.get(rowIdx);
						// One-based position in the entry collection, used as the row number in
						// messages.
						int rowNo = rowIdx + 1;
						Long curEntryId = row.getLong("id");
						if (!row.containsProperty(entryLkKey)) {
							continue;
						}
						DynamicObjectCollection lkRows = row.getDynamicObjectCollection(entryLkKey);
						if (lkRows == null || lkRows.isEmpty()) {
							continue;
						}
						for (DynamicObject lkRow : lkRows) {
							Long srcBillId = lkRow.getLong(sBillIdKey);
							Long srcEntryId = lkRow.getLong(sIdKey);
							Long srcTableId = lkRow.getLong(sTableIdKey);
							// Link rows without a source bill or source table cannot be resolved
							// and are skipped; a zero source entry id is still accepted.
							if (srcBillId == 0 || srcTableId == 0) {
								continue;
							}
							TableDefine tableDefine = tableDefineCache.computeIfAbsent(srcTableId, EntityMetadataCache::loadTableDefine);
							if (tableDefine == null) {
								continue;
							}
							String upEntityNumber = tableDefine.getEntityNumber();
							// The source table's entity key names the upstream entry, which
							// findMismatchByMapping later matches against the upstream field
							// mapping.
							String upEntryKey = tableDefine.getEntityKey();
							int priority = getUpstreamPriority(upEntityNumber);

							if (priority < Integer.MAX_VALUE) {
								// 源单：直接记录分录行关联
								EntryRowLink link = new EntryRowLink(upEntityNumber, srcBillId, srcEntryId, upEntryKey);
								link.curEntryId = curEntryId;
								link.curRow = row;
								link.curRowNo = rowNo;
								// One UpstreamBillInfo per source bill for this current bill;
								// further rows linking the same source add links to it.
								UpstreamBillInfo info = upMap.computeIfAbsent(srcBillId, k -> new UpstreamBillInfo(upEntityNumber, srcBillId));
								info.rowLinks.add(link);
							} else {
								// 落到单据：记录待追踪信息
								intermediateEntities.computeIfAbsent(upEntityNumber, k -> new HashSet<>()).add(srcBillId);
								String pendingKey = srcBillId + ":" + srcEntryId;
								pendingMap.computeIfAbsent(pendingKey, k -> new ArrayList<>()).add(new Object[]{curBillId, curEntryId, row, rowNo});
							}
						}
					}
				}
			}

			// 如果没有关联源合同，再通过老版本分录关联关系字段获取源合同
			fallbackConBillLink(curEntityName, bill, upMap);

			// A bill left out here can still gain entries from the second pass.
			if (!upMap.isEmpty()) {
				result.put(curBillId, new ArrayList<>(upMap.values()));
			}
		}

		// 第二遍：批量追踪落到单据上游，直接关联回当前分录行
		if (!pendingMap.isEmpty()) {
			traceFurtherViaBotp(result, intermediateEntities, pendingMap, tableDefineCache);
		}

		return result;
	}

	/**
	 * 根据当前单据实体获取对应的合同单实体
	 *
	 * @param orderEntity 当前单据实体标识
	 * @return 对应的合同实体标识，null表示无对应关系
	 */
	private String getContractEntity(String orderEntity) {
		// The purchase order and the SCPO entity fall back to the purchase contract and the sales
		// order to the sales contract; null disables the fallback.
		if (ENTITY_PUR_ORDER.equals(orderEntity) || ENTITY_SCPO.equals(orderEntity)) {
			return ENTITY_PUR_CONTRACT;
		}
		if (ENTITY_SAL_ORDER.equals(orderEntity)) {
			return ENTITY_SAL_CONTRACT;
		}
		return null;
	}

	/**
	 * 通过老版本分录字段获取源合同（当缺少源单分录关联关系字段时）
	 * <p>
	 * 根据当前单据实体映射对应的合同实体，通过 conbillid/conbillentryid 字段直接获取源合同
	 * </p>
	 *
	 * @param curEntityName 当前单据实体标识
	 * @param bill          当前单据数据
	 * @param upMap         上游单据映射表
	 */
	private void fallbackConBillLink(String curEntityName, DynamicObject bill, Map<Long, UpstreamBillInfo> upMap) {
		// Skipped as soon as any contract link already exists for this bill, even if only some
		// rows carry one.
		String contractEntity = getContractEntity(curEntityName);
		if (contractEntity == null) {
			return;
		}

		// 检查是否已存在源合同，如果存在则跳过
		for (UpstreamBillInfo info : upMap.values()) {
			if (contractEntity.equals(info.entityNumber)) {
				return;
			}
		}

		// Only the billentry entry is read, and both old fields must exist on the row and be
		// non-zero.
		DynamicObjectCollection entries = bill.getDynamicObjectCollection("billentry");
		if (entries == null || entries.isEmpty()) {
			return;
		}

		for (int rowIdx = 0; rowIdx < entries.size(); rowIdx++) {
			DynamicObject row = entries.get(rowIdx);
			if (!row.containsProperty(CON_BILL_ID) || !row.containsProperty(CON_BILL_ENTRY_ID)) {
				continue;
			}

			long conBillId = row.getLong(CON_BILL_ID);
			long conBillEntryId = row.getLong(CON_BILL_ENTRY_ID);
			if (conBillId == 0 || conBillEntryId == 0) {
				continue;
			}

			// The upstream entry key is fixed to billentry, so field comparison works only if the
			// contract mapping names that entry.
			EntryRowLink link = new EntryRowLink(contractEntity, conBillId, conBillEntryId, "billentry");
			link.curEntryId = row.getLong("id");
			link.curRow = row;
			link.curRowNo = rowIdx + 1;

			UpstreamBillInfo info = upMap.computeIfAbsent(conBillId, k -> new UpstreamBillInfo(contractEntity, conBillId));
			info.rowLinks.add(link);
		}
	}

	/**
	 * 根据实体和分录标识反查关联关系字段标识
	 *
	 * @param entityNumber 实体标识
	 * @param entryKey     分录标识
	 * @return 关联关系字段标识，未找到返回null
	 */
	private String findLinkEntryKey(String entityNumber, String entryKey) {
		try {
			MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
			for (EntityType entity : dataEntityType.getAllEntities().values()) {
				if (entity instanceof LinkEntryType) {
					if (Objects.equals(entity.getParent().getName(), entryKey)) {
						return entity.getName();
					}
				}
			}
		} catch (Exception e) {
			logger.error("findLinkEntryKey failed: " + entityNumber, e);
		}
		return null;
	}

	/**
	 * 通过 BOTP 追踪落到单据的上游，将最终优先级上游关联回当前分录行
	 *
	 * @param result                 结果 Map
	 * @param intermediateEntities   中间单据收集映射，K=实体标识, V=中间单据ID集合
	 * @param pendingMap             待追踪映射，K="中间单ID:中间分录ID", V=List<Object[]{curBillId, curEntryId, curRow, curRowNo}>
	 * @param tableDefineCache       TableDefine 缓存，避免重复查询
	 */
	private void traceFurtherViaBotp(

			Map<Long, List<UpstreamBillInfo>> result,
			Map<String, Set<Long>> intermediateEntities,
			Map<String, List<Object[]>> pendingMap,
			Map<Long, TableDefine> tableDefineCache) {

		// 对每个中间单据实体批量追踪其上游
		for (Map.Entry<String, Set<Long>> entry : intermediateEntities.entrySet()) {
			// One BOTP lookup per intermediate entity, with all its queued bill ids at once; each
			// returned node is one intermediate row with its source nodes.
			String intermediateEntity = entry.getKey();
			Long[] intermediateBillIds = entry.getValue().toArray(new Long[0]);

			List<BFRowLinkUpNode> linkUpNodes = BFTrackerServiceHelper.loadLinkUpNodes(intermediateEntity,
					intermediateBillIds, OperateOption.create());
			// 将追溯结果与待追踪信息匹配
			if (linkUpNodes == null || linkUpNodes.isEmpty()) {
				continue;
			}

			for (BFRowLinkUpNode node : linkUpNodes) {
				Long intermediateBillId = node.getRowId().getBillId();
				Long intermediateEntryId = node.getRowId().getEntryId();
				// A node without an entry id is keyed by its bill id.
				if (intermediateEntryId == null || intermediateEntryId == 0) {
					intermediateEntryId = intermediateBillId;
				}

				String pendingKey = intermediateBillId + ":" + intermediateEntryId;
				// Nodes for intermediate rows that no current row linked to are ignored.
				List<Object[]> pendingList = pendingMap.get(pendingKey);
				if (pendingList == null) {
					continue;
				}

				Map<BFRowId, BFRowLinkUpNode> sNodes = node.getSNodes();
				if (sNodes == null || sNodes.isEmpty()) {
					continue;
				}

				// 找到优先级最高的上游
				Map<Integer, List<EntryRowLink>> priorityMap = new HashMap<>(4);
				// Walks up the source tree from depth 1 and buckets every recognised source by
				// priority.
				collectUpstreamNodes(sNodes, priorityMap, 1, tableDefineCache);

				if (priorityMap.isEmpty()) {
					continue;
				}

				// Finds the smallest priority key, for example {2, 1} gives 1; only links in that
				// bucket are used.
				int bestPriority = Integer.MAX_VALUE;
				for (Integer p : priorityMap.keySet()) {
					if (p < bestPriority) {
						bestPriority = p;
					}
				}

				List<EntryRowLink> bestLinks = priorityMap.get(bestPriority);

				// 将最优上游关联回每个对应的当前分录行
				for (Object[] curInfo : pendingList) {
					Long curBillId = (Long) curInfo[0];
					Long curEntryId = (Long) curInfo[1];
					DynamicObject curRow = (DynamicObject) curInfo[2];
					// Falls back to row number 0 when the queued array has no fourth element.
					int curRowNo = curInfo.length > 3 ? (Integer) curInfo[3] : 0;

					for (EntryRowLink targetLink : bestLinks) {
						EntryRowLink newLink = new EntryRowLink(
								targetLink.upEntityNumber, targetLink.upBillId,
								targetLink.upEntryId, targetLink.upEntryKey);
						newLink.curEntryId = curEntryId;
						newLink.curRow = curRow;
						newLink.curRowNo = curRowNo;

						// The list may already hold entries from the first pass;
						// findOrCreateUpstreamInfo merges by upstream bill id.
						List<UpstreamBillInfo> billUpList = result.computeIfAbsent(curBillId, k -> new ArrayList<>());
						UpstreamBillInfo info = findOrCreateUpstreamInfo(billUpList, targetLink.upEntityNumber, targetLink.upBillId);
						info.rowLinks.add(newLink);
					}
				}
			}
		}
	}

	/**
	 * 查找已有上游信息或创建新的
	 *
	 * @param list         上游信息列表
	 * @param entityNumber 实体标识
	 * @param billId       单据ID
	 * @return 上游单据信息
	 */
	private UpstreamBillInfo findOrCreateUpstreamInfo(List<UpstreamBillInfo> list, String entityNumber, Long billId) {
		// Matches on bill id alone; the entity number is only used when a new entry is created.
		for (UpstreamBillInfo info : list) {
			if (info.billId.equals(billId)) {
				return info;
			}
		}
		UpstreamBillInfo info = new UpstreamBillInfo(entityNumber, billId);
		list.add(info);
		return info;
	}

	/**
	 * 递归收集 BOTP 源节点中的上游追踪行
	 *
	 * @param sNodes       源节点集合
	 * @param priorityMap  按实体优先级分桶的结果集
	 * @param depth        当前递归深度，从1开始，最大为 MAX_UPSTREAM_DEPTH
	 * @param tableDefineCache TableDefine 缓存
	 */
	private void collectUpstreamNodes(Map<BFRowId, BFRowLinkUpNode> sNodes,
									   Map<Integer, List<EntryRowLink>> priorityMap,
									   int depth, Map<Long, TableDefine> tableDefineCache) {
		// Guards against very deep or cyclic source chains; branches beyond 50 levels contribute
		// nothing.
		if (depth > MAX_UPSTREAM_DEPTH) {
			logger.warn("[RecPayDimensionValidate] BOTP 上游追溯超过最大层级 {}，终止递归", MAX_UPSTREAM_DEPTH);
			return;
		}

		for (Map.Entry<BFRowId, BFRowLinkUpNode> entry : sNodes.entrySet()) {
			BFRowId sRowId = entry.getKey();
			BFRowLinkUpNode sNode = entry.getValue();

			TableDefine mainTableDefine = tableDefineCache.computeIfAbsent(sRowId.getMainTableId(), EntityMetadataCache::loadTableDefine);
			if (mainTableDefine == null) {
				continue;
			}

			String entityNumber = mainTableDefine.getEntityNumber();
			int priority = getUpstreamPriority(entityNumber);

			// A recognised source ends the descent on that branch; an unrecognised one is treated
			// as another intermediate and its own sources are searched.
			if (priority < Integer.MAX_VALUE) {
				Long upEntryId = sRowId.getEntryId();
				// A header-level source row without an entry id uses the bill id instead.
				if (upEntryId == null || upEntryId == 0) {
					upEntryId = sRowId.getBillId();
				}

				// The entry key stays null when the row is in the main table; a null key matches
				// no mapping, so such links take part only in the header comparison.
				String upEntryKey = null;
				if (!sRowId.getTableId().equals(sRowId.getMainTableId())) {
					TableDefine entryTableDefine = tableDefineCache.computeIfAbsent(sRowId.getTableId(), EntityMetadataCache::loadTableDefine);
					upEntryKey = entryTableDefine != null ? entryTableDefine.getEntityKey() : null;
				}

				// Template link with no current-row fields; traceFurtherViaBotp copies it for each
				// current row.
				EntryRowLink link = new EntryRowLink(entityNumber, sRowId.getBillId(), upEntryId, upEntryKey);
				priorityMap.computeIfAbsent(priority, k -> new ArrayList<>(4)).add(link);
			} else {
				Map<BFRowId, BFRowLinkUpNode> nextNodes = sNode.getSNodes();
				if (nextNodes != null && !nextNodes.isEmpty()) {
					collectUpstreamNodes(nextNodes, priorityMap, depth + 1, tableDefineCache);
				}
			}

		}
	}

	/**
	 * 批量加载所有上游单据的维度 ID
	 *
	 * @param billUpstreamMap Map<当前单据ID, List<上游单据信息>>
	 * @return Map<上游单据ID, 维度ID>
	 */
	private Map<Long, Long> loadUpstreamDimIds(Map<Long, List<UpstreamBillInfo>> billUpstreamMap) {
		// Groups upstream bill ids by entity and runs one query per entity, reading the id and the
		// dimension reference id.
		Map<String, Set<Long>> entityToIds = new HashMap<>(4);
		for (List<UpstreamBillInfo> upList : billUpstreamMap.values()) {
			for (UpstreamBillInfo info : upList) {
				entityToIds.computeIfAbsent(info.entityNumber, k -> new HashSet<>()).add(info.billId);
			}
		}

		// Zero dimension ids are not stored, so a missing key means the upstream bill has no
		// dimension; keys are bill ids across all entities.
		Map<Long, Long> result = new HashMap<>(entityToIds.size() * 4);
		for (Map.Entry<String, Set<Long>> entry : entityToIds.entrySet()) {
			String upEntity = entry.getKey();
			Set<Long> ids = entry.getValue();
			String dimFieldName = getDimFieldName(upEntity);
			if (dimFieldName == null) {
				continue;
			}
			String dimIdField = dimFieldName + ".id";
			QFilter filter = new QFilter("id", "in", ids);
			DynamicObjectCollection bills = QueryServiceHelper.query(upEntity, "id," + dimIdField, new QFilter[]{filter});
			for (DynamicObject bill : bills) {
				long billId = bill.getLong("id");
				long dimId = bill.getLong(dimIdField);
				if (dimId != 0) {
					result.put(billId, dimId);
				}
			}
		}
		return result;
	}

	/**
	 * 预加载所有维度字段映射到缓存中
	 *
	 * @param cache           维度映射缓存
	 * @param curEntityName   当前单据实体标识
	 * @param curDimIdMap     当前单据维度映射
	 * @param billUpstreamMap 上游单据映射
	 * @param upDimIdMap      上游单据维度映射
	 */
	@SuppressWarnings("unchecked")
	private void preloadDimMappings(Map<String, Map<String, Object>> cache, String curEntityName,
									Map<Long, Long> curDimIdMap, Map<Long, List<UpstreamBillInfo>> billUpstreamMap,
									Map<Long, Long> upDimIdMap) {
		// 收集当前单据和各上游实体的所有唯一维度ID，用于批量预加载
		Map<String, Set<Long>> entityDimIds = new HashMap<>(4);

		// The current entity's set is created even when empty; the loop below skips empty sets.
		Set<Long> curDimIds = entityDimIds.computeIfAbsent(curEntityName, k -> new HashSet<>());
		for (Long dimId : curDimIdMap.values()) {
			if (dimId != null && dimId != 0L) {
				curDimIds.add(dimId);
			}
		}

		// 从 upDimIdMap 收集当前实体的维度ID
		for (Long dimId : upDimIdMap.values()) {
			if (dimId != null && dimId != 0L) {
				curDimIds.add(dimId);
			}
		}

		for (List<UpstreamBillInfo> upList : billUpstreamMap.values()) {
			for (UpstreamBillInfo info : upList) {
				Long dimId = upDimIdMap.get(info.billId);
				if (dimId != null && dimId != 0L) {
					entityDimIds.computeIfAbsent(info.entityNumber, k -> new HashSet<>()).add(dimId);
				}
			}
		}

		for (Map.Entry<String, Set<Long>> entry : entityDimIds.entrySet()) {
			String entityName = entry.getKey();
			Set<Long> dimIds = entry.getValue();
			if (dimIds.isEmpty()) {
				continue;
			}

			// One batch call per entity; the service result is cast to a map from dimension id to
			// field mapping, and ids it does not return are fetched singly by getDimMapping later.
			Map<Long, Map<String, Object>> batchResult = (Map<Long, Map<String, Object>>) DispatchServiceHelper.invokeBizService(
					"bd", "sbd",
					"RecPayDimensionService",
					"batchGetDimFieldMappings",
					new Object[]{entityName, dimIds});
			if (batchResult != null) {
				for (Map.Entry<Long, Map<String, Object>> re : batchResult.entrySet()) {
					cache.put(entityName + "_" + re.getKey(), re.getValue());
				}
			}
		}
	}

	/**
	 * 获取维度字段映射（使用缓存）
	 *
	 * @param cache        维度映射缓存
	 * @param entityName   实体标识
	 * @param dimId        维度ID
	 * @return 字段映射 {matentry: {...}, prentry: {...}}
	 */
	@SuppressWarnings("unchecked")
	private Map<String, Object> getDimMapping(Map<String, Map<String, Object>> cache, String entityName, Long dimId) {
		// A missing or zero dimension yields the empty placeholder without any service call.
		if (dimId == null || dimId == 0L) {
			return emptyDimMapping();
		}
		String cacheKey = entityName + "_" + dimId;
		// A null from the service is not stored by computeIfAbsent, so the same id is requested
		// again on the next call; meanwhile the empty placeholder stands for it.
		Map<String, Object> mapping = cache.computeIfAbsent(cacheKey, k -> (Map<String, Object>) DispatchServiceHelper.invokeBizService(
				"bd", "sbd",
				"RecPayDimensionService",
				"getDimFieldMapping",
				new Object[]{entityName, dimId}));
		return mapping == null ? emptyDimMapping() : mapping;
	}

	/**
	 * 空维度映射占位
	 */
	private Map<String, Object> emptyDimMapping() {
		// A new map each call, holding an empty matentry map and no prentry key; buildSelectFields
		// then returns nothing and findMismatchByMapping finds no field map, so no comparison is
		// made.
		Map<String, Object> m = new HashMap<>(1);
		m.put("matentry", Collections.emptyMap());
		return m;
	}

	/**
	 * 批量加载上游单据完整数据（含单身）
	 * <p>
	 * 按 实体+维度ID 分组，同实体同维度只调用一次 BusinessDataServiceHelper.load
	 * </p>
	 *
	 * @param billUpstreamMap 当前单据 -> 上游单据映射
	 * @param upDimIdMap      上游单据ID -> 维度ID
	 * @param dimMappingCache 维度映射缓存
	 * @return Map<上游单据ID, DynamicObject>
	 */
	private Map<Long, DynamicObject> batchLoadUpstreamBills(Map<Long, List<UpstreamBillInfo>> billUpstreamMap,
															Map<Long, Long> upDimIdMap,
															Map<String, Map<String, Object>> dimMappingCache) {
		// Upstream bills without a dimension id are never loaded.
		Map<Long, DynamicObject> result = new HashMap<>(upDimIdMap.size());
		if (upDimIdMap.isEmpty()) {
			return result;
		}

		// 构建 billId -> entityNumber 映射
		Map<Long, String> upBillEntityMap = new HashMap<>(upDimIdMap.size());
		for (List<UpstreamBillInfo> upList : billUpstreamMap.values()) {
			for (UpstreamBillInfo info : upList) {
				// Builds a bill id to entity lookup, since upDimIdMap carries only ids.
				upBillEntityMap.put(info.billId, info.entityNumber);
			}
		}

		// 按 (实体, 维度ID) 分组，使同实体同维度只查一次
		// key = "entityName_dimId"  value = List<billId>
		Map<String, List<Long>> groupMap = new HashMap<>();

		for (Map.Entry<Long, Long> entry : upDimIdMap.entrySet()) {
			Long billId = entry.getKey();
			Long dimId = entry.getValue();
			String entityNumber = upBillEntityMap.get(billId);
			if (entityNumber == null) {
				continue;
			}
			// For example pm_purorderbill_1001; bills sharing an entity and dimension need the
			// same fields, so they are loaded with one query.
			String groupKey = entityNumber + "_" + dimId;
			groupMap.computeIfAbsent(groupKey, k -> new ArrayList<>()).add(billId);
		}

		// 每组同实体同维度只发一次 IN 查询
		for (Map.Entry<String, List<Long>> groupEntry : groupMap.entrySet()) {
			String groupKey = groupEntry.getKey();
			List<Long> billIds = groupEntry.getValue();

			// Split on the last underscore because entity numbers themselves contain underscores:
			// pm_purorderbill_1001 gives pm_purorderbill and 1001.
			int underscoreIdx = groupKey.lastIndexOf('_');
			String entityNumber = groupKey.substring(0, underscoreIdx);
			Long dimId = Long.parseLong(groupKey.substring(underscoreIdx + 1));

			Map<String, Object> mapping = getDimMapping(dimMappingCache, entityNumber, dimId);
			// The empty placeholder is not an empty map, so it passes here and is dropped by the
			// select-field check instead.
			if (mapping.isEmpty()) {
				continue;
			}

			Set<String> selectFields = buildSelectFields(mapping);
			if (selectFields.isEmpty()) {
				continue;
			}

			StringJoiner sj = new StringJoiner(",");
			sj.add("id");
			for (String f : selectFields) {
				sj.add(f);
			}

			QFilter filter = new QFilter("id", "in", billIds.toArray());
			// Loads only id, the mapped entry fields and each entry's id column, which
			// buildEntryIndex needs to key rows.
			DynamicObject[] bills = BusinessDataServiceHelper.load(entityNumber, sj.toString(), new QFilter[]{filter});
			if (bills == null) {
				continue;
			}

			for (DynamicObject bill : bills) {
				Long billId = (Long) bill.getPkValue();
				result.put(billId, bill);
			}
		}
		return result;
	}

	/**
	 * 从字段映射构建 SELECT 字段列表
	 *
	 * @param mapping 字段映射结果
	 * @return 字段列表
	 */
	@SuppressWarnings("unchecked")
	private Set<String> buildSelectFields(Map<String, Object> mapping) {
		Set<String> selectFields = new HashSet<>();
		// Mapping values are full paths of the form entry.field; the entry prefix is taken from
		// the first value, so every value in one map is treated as belonging to the same entry.
		Map<String, String> matFieldMap = (Map<String, String>) mapping.get("matentry");
		Map<String, String> prFieldMap = (Map<String, String>) mapping.get("prentry");

		// 物料分录
		if (matFieldMap != null && !matFieldMap.isEmpty()) {
			selectFields.addAll(matFieldMap.values());
			String matEntry = matFieldMap.values().iterator().next();
			int dot = matEntry.indexOf('.');
			if (dot > 0) {
				// Adds the entry id column, for example billentry.material adds billentry.id.
				selectFields.add(matEntry.substring(0, dot) + ".id");
			}
		}

		// 费用分录
		if (prFieldMap != null && !prFieldMap.isEmpty()) {
			selectFields.addAll(prFieldMap.values());
			String prEntry = prFieldMap.values().iterator().next();
			int dot = prEntry.indexOf('.');
			if (dot > 0) {
				selectFields.add(prEntry.substring(0, dot) + ".id");
			}
		}
		return selectFields;
	}

	/**
	 * 获取单据头维度 ID
	 *
	 * @param bill         单据
	 * @param dimFieldName 维度字段名
	 * @return 维度 ID，无效返回 null
	 */
	private Long getDimId(DynamicObject bill, String dimFieldName) {
		// Returns null when the field is absent, the reference is empty, or its key is not a
		// non-zero Long.
		if (dimFieldName == null || !bill.getDataEntityType().getProperties().containsKey(dimFieldName)) {
			return null;
		}
		DynamicObject dimObj = bill.getDynamicObject(dimFieldName);
		if (dimObj == null) return null;
		Object pkValue = dimObj.getPkValue();
		if (pkValue instanceof Long && (Long) pkValue != 0L) {
			return (Long) pkValue;
		}
		return null;
	}

	/**
	 * 按关联关系精确比对各分录维度是否一致
	 * <p>
	 * 预先构建上游单据的 Entry ID → DynamicObject 索引，避免重复 getDynamicObjectCollection。
	 * </p>
	 *
	 * @param curBill        当前单据数据
	 * @param curMapping     当前单据维度映射
	 * @param upBill         上游单据完整数据（含单身）
	 * @param upMapping      上游单据维度映射
	 * @param rowLinks       分录行级关联关系
	 * @return 不一致映射，Key="当前行号|字段全名"，Value=当前行号
	 */
	@SuppressWarnings("unchecked")
	private Map<String, Integer> findMismatchByMapping(DynamicObject curBill,
													   Map<String, Object> curMapping,
													   DynamicObject upBill, Map<String, Object> upMapping,
													   List<EntryRowLink> rowLinks) {
		// Mappings have a matentry and a prentry map from dimension member number to full field
		// path.
		Map<String, String> curMatMap = (Map<String, String>) curMapping.get("matentry");
		Map<String, String> curPrMap = (Map<String, String>) curMapping.get("prentry");
		Map<String, String> upMatMap = (Map<String, String>) upMapping.get("matentry");
		Map<String, String> upPrMap = (Map<String, String>) upMapping.get("prentry");

		// 预构建上游单据 Entry ID → DynamicObject 索引
		// key = 分录标识（如 "billentry"），value = EntryId→DO 的 Map
		Map<String, Map<Long, DynamicObject>> upEntryIndex = buildEntryIndex(upBill, upMatMap, upPrMap);

		Map<String, Integer> results = new LinkedHashMap<>();

		for (EntryRowLink link : rowLinks) {
			// 确定上游分录类型对应的字段映射
			Map<String, String> upFieldMap = null;
			// The link's upstream entry key picks which upstream map applies; the material map is
			// tried first.
			if (isMatEntryKey(link.upEntryKey, upMatMap)) {
				upFieldMap = upMatMap;
			} else if (isPrEntryKey(link.upEntryKey, upPrMap)) {
				upFieldMap = upPrMap;
			}

			// 确定当前分录类型对应的字段映射
			String curEntryKey = link.curRow != null ? link.curRow.getDataEntityType().getName() : null;
			Map<String, String> curFieldMap = null;
			if (isMatEntryKey(curEntryKey, curMatMap)) {
				curFieldMap = curMatMap;
			} else if (isPrEntryKey(curEntryKey, curPrMap)) {
				curFieldMap = curPrMap;
			}

			// Both sides must resolve to a non-empty field map, otherwise the link is not
			// compared.
			if (curFieldMap == null || curFieldMap.isEmpty() || upFieldMap == null || upFieldMap.isEmpty()) {
				continue;
			}

			DynamicObject curRow = link.curRow;
			Map<Long, DynamicObject> upIdMap = upEntryIndex.get(link.upEntryKey);
			DynamicObject upRow = upIdMap != null ? upIdMap.get(link.upEntryId) : null;
			if (curRow == null || upRow == null) {
				continue;
			}

			// 通过引用比较获取当前行号
			int rowNo = getRowNoByRef(curBill, curEntryKey, curRow);

			// Members are paired by member number; a member mapped only on the current side is
			// skipped.
			for (Map.Entry<String, String> memberEntry : curFieldMap.entrySet()) {
				String memberNumber = memberEntry.getKey();
				String curFullField = memberEntry.getValue();
				String upFullField = upFieldMap.get(memberNumber);
				if (upFullField == null) {
					continue;
				}

				int curDot = curFullField.indexOf('.');
				int upDot = upFullField.indexOf('.');
				if (curDot < 0 || upDot < 0) {
					continue;
				}

				// The field name is the part after the first dot, for example billentry.project
				// gives project.
				String curField = curFullField.substring(curDot + 1);
				String upField = upFullField.substring(upDot + 1);

				if (!curRow.getDataEntityType().getProperties().containsKey(curField)) {
					continue;
				}

				Object curVal = curRow.get(curField);
				Object upVal = upRow.get(upField);
				if (dimValueEquals(curVal, upVal)) {
					continue;
				}

				// For example 2|billentry.project mapped to 2; the key stops the same row and
				// field being reported twice when several links hit it.
				String key = rowNo + "|" + curFullField;
				if (!results.containsKey(key)) {
					results.put(key, rowNo);
				}
			}
		}

		return results;
	}

	/**
	 * 构建上游单据的单据分录 Entry ID → DynamicObject 索引
	 *
	 * @param bill     单据
	 * @param matMap   物料分录字段映射
	 * @param prMap    费用分录字段映射
	 * @return Map<分录标识, Map<EntryId, DynamicObject>>
	 */
	private Map<String, Map<Long, DynamicObject>> buildEntryIndex(DynamicObject bill,
																  Map<String, String> matMap,
																  Map<String, String> prMap) {
		// When both mappings name the same entry, the second call returns early and the entry is
		// indexed once.
		Map<String, Map<Long, DynamicObject>> index = new HashMap<>(2);
		buildSingleEntryIndex(bill, matMap, index);
		buildSingleEntryIndex(bill, prMap, index);
		return index;
	}

	private void buildSingleEntryIndex(DynamicObject bill, Map<String, String> fieldMap,
									   Map<String, Map<Long, DynamicObject>> index) {
		if (fieldMap == null || fieldMap.isEmpty()) {
			return;
		}
		String entryKey = getEntryKey(fieldMap);
		if (entryKey == null || index.containsKey(entryKey)) {
			return;
		}
		DynamicObjectCollection entries = bill.getDynamicObjectCollection(entryKey);
		if (entries == null) {
			return;
		}
		// Rows whose key is not a Long are left out of the index and so cannot be matched.
		Map<Long, DynamicObject> idMap = new HashMap<>(entries.size());
		for (DynamicObject row : entries) {
			Object pk = row.getPkValue();
			if (pk instanceof Long) {
				idMap.put((Long) pk, row);
			}
		}
		index.put(entryKey, idMap);
	}

	/**
	 * 从字段映射提取分录标识
	 */
	private String getEntryKey(Map<String, String> fieldMap) {
		// Null when the first value has no dot or starts with one.
		if (fieldMap == null || fieldMap.isEmpty()) {
			return null;
		}
		String fullField = fieldMap.values().iterator().next();
		int dot = fullField.indexOf('.');
		return dot > 0 ? fullField.substring(0, dot) : null;
	}

	/**
	 * 判断是否为物料分录
	 */
	private boolean isMatEntryKey(String upEntryKey, Map<String, String> upMatMap) {
		// True when the entry key equals the entry prefix of the material mapping.
		if (upEntryKey == null || upMatMap == null || upMatMap.isEmpty()) {
			return false;
		}
		String matKey = getEntryKey(upMatMap);
		return upEntryKey.equals(matKey);
	}

	/**
	 * 判断是否为费用分录
	 */
	private boolean isPrEntryKey(String upEntryKey, Map<String, String> upPrMap) {
		// True when the entry key equals the entry prefix of the expense mapping; callers test
		// this only after the material check fails.
		if (upEntryKey == null || upPrMap == null || upPrMap.isEmpty()) {
			return false;
		}
		String prKey = getEntryKey(upPrMap);
		return upEntryKey.equals(prKey);
	}

	/**
	 * 通过引用比较获取分录行号
	 */
	private int getRowNoByRef(DynamicObject bill, String entryKey, DynamicObject targetRow) {
		// Compares by reference because curRow was taken from this bill's entry collection;
		// returns -1 if the collection or the row is not found.
		DynamicObjectCollection entries = bill.getDynamicObjectCollection(entryKey);
		if (entries == null) {
			return -1;
		}
		for (int i = 0; i < entries.size(); i++) {
			if (entries.get(i) == targetRow) {
				return i + 1;
			}
		}
		return -1;
	}

	/**
	 * 通过 Entry ID 获取分录行号
	 */
	private int getRowNoById(DynamicObject bill, String entryKey, Long entryId) {
		DynamicObjectCollection entries = bill.getDynamicObjectCollection(entryKey);
		if (entries == null) {
			return -1;
		}
		for (int i = 0; i < entries.size(); i++) {
			Object pk = entries.get(i).getPkValue();
			if (entryId.equals(pk)) {
				return i + 1;
			}
		}
		return -1;
	}

	/**
	 * Referenced objects count as equal when both have a master id and they match, otherwise when
	 * primary keys match; other values use equals. For example, two material records with keys 10
	 * and 11 but master id 500 are equal.
	 */
	private boolean dimValueEquals(Object a, Object b) {
		if (a == b) return true;
		if (a == null || b == null) return false;
		if (a instanceof DynamicObject && b instanceof DynamicObject) {
			DynamicObject doA = (DynamicObject) a;
			DynamicObject doB = (DynamicObject) b;
			Object masterA = getMasterId(doA);
			Object masterB = getMasterId(doB);
			if (masterA != null && masterB != null) {
				return Objects.equals(masterA, masterB);
			}
			return Objects.equals(doA.getPkValue(), doB.getPkValue());
		}
		return a.equals(b);
	}

	/**
	 * Returns null when the type has no masterid property or its value is zero, which sends
	 * dimValueEquals to the primary-key comparison; a referenced master object is reduced to its
	 * key.
	 */
	private Object getMasterId(DynamicObject obj) {
		if (!obj.getDataEntityType().getProperties().containsKey("masterid")) {
			return null;
		}
		Object val = obj.get("masterid");
		if (val instanceof DynamicObject) {
			val = ((DynamicObject) val).getPkValue();
		}
		if (val instanceof Long && (Long) val == 0L) {
			return null;
		}
		return val;
	}

	/**
	 * 根据实体类型获取维度名称
	 *
	 * @param entityNumber 实体标识
	 * @return 维度名称（付款维度/收款维度/收付款维度）
	 */
	private String getDimTypeName(String entityNumber) {
		// Finance bills and unknown entities fall through to the combined name; each text is
		// localised by its resource id.
		if (ENTITY_PUR_ORDER.equals(entityNumber) || ENTITY_PUR_CONTRACT.equals(entityNumber)
				|| ENTITY_SCPO.equals(entityNumber)) {
			return ResManager.loadKDString("付款维度", "RecPayDimensionValidate_1",
					"bos-ext-scmc", new Object[0]);
		}
		if (ENTITY_SAL_ORDER.equals(entityNumber) || ENTITY_SAL_CONTRACT.equals(entityNumber)) {
			return ResManager.loadKDString("收款维度", "RecPayDimensionValidate_2",
					"bos-ext-scmc", new Object[0]);
		}
		return ResManager.loadKDString("收付款维度", "RecPayDimensionValidate_3",
				"bos-ext-scmc", new Object[0]);
	}

	/**
	 * 获取实体名称
	 *
	 * @param entityNumber 实体标识
	 * @return 实体名称
	 */
	private String getEntityDisplayName(String entityNumber) {
		// Returns the entity number itself when it is not one of the known entities.
		if (ENTITY_PUR_ORDER.equals(entityNumber)) {
			return ResManager.loadKDString("采购订单", "RecPayDimensionValidate_4",
					"bos-ext-scmc", new Object[0]);
		}
		if (ENTITY_SCPO.equals(entityNumber)) {
			return ResManager.loadKDString("委外采购订单", "RecPayDimensionValidate_9",
					"bos-ext-scmc", new Object[0]);
		}
		if (ENTITY_SAL_ORDER.equals(entityNumber)) {
			return ResManager.loadKDString("销售订单", "RecPayDimensionValidate_5",
					"bos-ext-scmc", new Object[0]);
		}
		if (ENTITY_PUR_CONTRACT.equals(entityNumber)) {
			return ResManager.loadKDString("采购合同", "RecPayDimensionValidate_6",
					"bos-ext-scmc", new Object[0]);
		}
		if (ENTITY_SAL_CONTRACT.equals(entityNumber)) {
			return ResManager.loadKDString("销售合同", "RecPayDimensionValidate_7",
					"bos-ext-scmc", new Object[0]);
		}
		if (ENTITY_AP_FINAPBILL.equals(entityNumber)) {
			return ResManager.loadKDString("财务应付单", "RecPayDimensionValidate_10",
					"bos-ext-scmc", new Object[0]);
		}
		if (ENTITY_AR_FINARBILL.equals(entityNumber)) {
			return ResManager.loadKDString("财务应收单", "RecPayDimensionValidate_11",
					"bos-ext-scmc", new Object[0]);
		}
		return entityNumber;
	}

	/**
	 * 字段全名转中文名称（根据实体上下文查询）
	 *
	 * @param entityNumber 实体标识
	 * @param fieldPath    字段路径（如 billentry.material）
	 * @return 字段中文名称，未找到时返回原字段路径
	 */
	private String getFieldDisplayName(String entityNumber, String fieldPath) {
		try {
			MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
			if (mainType == null) {
				return fieldPath;
			}
			// Only the last path segment is looked up among the entity's fields; a missing type,
			// field, empty name or exception returns the path unchanged.
			String fieldKey = fieldPath.contains(".")
					? fieldPath.substring(fieldPath.lastIndexOf('.') + 1)
					: fieldPath;
			IDataEntityProperty prop = mainType.getAllFields().get(fieldKey);
			if (prop == null) {
				return fieldPath;
			}
			String displayName = prop.getDisplayName().getLocaleValue();
			if (displayName == null || displayName.isEmpty()) {
				return fieldPath;
			}
			return displayName;
		} catch (Exception e) {
			logger.error("getFieldDisplayName failed: " + fieldPath, e);
			return fieldPath;
		}
	}

	/**
	 * 分录标识转中文名称
	 *
	 * @param entityNumber 实体标识
	 * @param entryKey     分录标识（如 billentry）
	 * @return 分录中文名称，未找到时返回原分录标识
	 */
	private String getEntryDisplayName(String entityNumber, String entryKey) {
		try {
			MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
			if (mainType == null) {
				return entryKey;
			}
			// Falls back to the entry key when the property is not an entry, its item type is
			// missing, the name is empty, or metadata lookup throws.
			IDataEntityProperty prop = mainType.findProperty(entryKey);
			if (!(prop instanceof EntryProp)) {
				return entryKey;
			}
			EntryProp entryProp = (EntryProp) prop;
			EntryType entryType = (EntryType) entryProp.getItemType();
			if (entryType == null) {
				return entryKey;
			}
			String displayName = entryType.getDisplayName().getLocaleValue();
			if (displayName == null || displayName.isEmpty()) {
				return entryKey;
			}
			return displayName;
		} catch (Exception e) {
			logger.error("getEntryDisplayName failed: " + entryKey, e);
			return entryKey;
		}
	}

	/**
	 * 构建错误提示信息（中文名称 + 行号）
	 * <p>
	 * 格式：单据[单号]的[维度类型][收付款字段名称]与上游[上游实体名称]不一致，[操作名]失败，请检查并保持一致。<br/>
	 * 含行号时：单据[单号][分录名称]第[行号]行的[维度类型][收付款字段名称]与上游[上游实体名称]不一致，[操作名]失败，请检查并保持一致。
	 * </p>
	 *
	 * @param extData        当前单据
	 * @param up             上游单据
	 * @param mismatchFields 不一致的字段路径列表
	 * @param rowNo          当前行号
	 * @return 错误提示信息
	 */
	private String buildErrorMsg(ExtendedDataEntity extData, UpstreamBillInfo up, List<String> mismatchFields, int rowNo) {
		// Field names are looked up on the current entity and joined with a full-width comma; the
		// operation name comes from the validator's current operation.
		String billNo = extData.getDataEntity().getString("billno");
		String operationName = getOperationName();
		String dimTypeName = getDimTypeName(up.entityNumber);
		String entityDisplayName = getEntityDisplayName(up.entityNumber);

		// 将字段路径转换为中文名称
		String curEntityName = extData.getDataEntity().getDataEntityType().getName();
		StringJoiner fieldNames = new StringJoiner("，");
		for (String field : mismatchFields) {
			fieldNames.add(getFieldDisplayName(curEntityName, field));
		}
		String fieldDisplay = fieldNames.toString();

		if (rowNo > 0) {
			// 从字段路径中提取分录标识（如 billentry.material → billentry）
			int dot = mismatchFields.get(0).indexOf('.');
			String entryDisplayName = dot > 0
					? getEntryDisplayName(curEntityName, mismatchFields.get(0).substring(0, dot))
					: "";
			return ResManager.loadKDString(
					"单据“{0}”{1}第{2}行的{3}“{4}”与上游“{5}”不一致，{6}失败，请检查并保持一致。",
					"RecPayDimensionValidate_8", "bos-ext-scmc",
					new Object[]{billNo, entryDisplayName, rowNo, dimTypeName, fieldDisplay, entityDisplayName, operationName});
		}
		return ResManager.loadKDString(
				"单据“{0}”的{1}“{2}”与上游“{3}”不一致，{4}失败，请检查并保持一致。",
				"RecPayDimensionValidate_0", "bos-ext-scmc",
				new Object[]{billNo, dimTypeName, fieldDisplay, entityDisplayName, operationName});
	}

	/**
	 * 构建维度不一致的整单错误提示
	 *
	 * @param extData  当前单据
	 * @param up       上游单据
	 * @param rowNos   有直接分录关联的行号列表
	 * @return 错误提示信息
	 */
	private String buildDimensionMismatchMsg(ExtendedDataEntity extData, UpstreamBillInfo up, List<Integer> rowNos) {
		// Row numbers are deduplicated and sorted, for example 3, 1, 3 gives 1、3; the entry name
		// is always taken for billentry.
		String billNo = extData.getDataEntity().getString("billno");
		String operationName = getOperationName();
		String dimTypeName = getDimTypeName(up.entityNumber);
		String entityDisplayName = getEntityDisplayName(up.entityNumber);

		List<Integer> validRowNos = new ArrayList<>();
		if (rowNos != null) {
			for (Integer rn : rowNos) {
				if (rn != null && rn > 0 && !validRowNos.contains(rn)) {
					validRowNos.add(rn);
				}
			}
			Collections.sort(validRowNos);
		}

		if (!validRowNos.isEmpty()) {
			StringJoiner rowNoStr = new StringJoiner("、");
			for (Integer rn : validRowNos) {
				rowNoStr.add(String.valueOf(rn));
			}
			String curEntityName = extData.getDataEntity().getDataEntityType().getName();
			String entryDisplayName = getEntryDisplayName(curEntityName, "billentry");
			return ResManager.loadKDString(
					"单据“{0}”{1}第{2}行的{3}与上游“{4}”不一致，{5}失败，请检查并保持一致。",
					"RecPayDimensionValidate_13", "bos-ext-scmc",
					new Object[]{billNo, entryDisplayName, rowNoStr.toString(), dimTypeName, entityDisplayName, operationName});
		}
		return ResManager.loadKDString(
				"单据“{0}”的{1}与上游“{2}”不一致，{3}失败，请检查并保持一致。",
				"RecPayDimensionValidate_12", "bos-ext-scmc",
				new Object[]{billNo, dimTypeName, entityDisplayName, operationName});
	}

	/**
	 * 当前单据上游单据信息
	 */
	private static class UpstreamBillInfo {
		final String entityNumber;
		final Long billId;
		final List<EntryRowLink> rowLinks = new ArrayList<>(4);

		UpstreamBillInfo(String entityNumber, Long billId) {
			this.entityNumber = entityNumber;
			this.billId = billId;
		}
	}

	/**
	 * 当前单据分录行与上游单据分录行的关联记录
	 */
	private static class EntryRowLink {
		final String upEntityNumber;
		final Long upBillId;
		final Long upEntryId;
		final String upEntryKey;
		Long curEntryId;
		DynamicObject curRow;
		int curRowNo;

		EntryRowLink(String upEntityNumber, Long upBillId, Long upEntryId, String upEntryKey) {
			this.upEntityNumber = upEntityNumber;
			this.upBillId = upBillId;
			this.upEntryId = upEntryId;
			this.upEntryKey = upEntryKey;
		}
	}
}
