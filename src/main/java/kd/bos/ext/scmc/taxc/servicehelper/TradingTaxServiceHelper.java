/*
 * Keeps trading-tax ledger records (entity "msbd_tradingtaxrecord") and their pointer rows
 * ("msbd_tradingtaxpointer") in step with business bills. Each pointer row links a bill entity,
 * bill ID and bill entry ID to a ledger record ID. Records are read either through those pointers
 * or by filtering the ledger directly, then serialized into a JSON map keyed by bill entry ID.
 * Saving writes the ledger records first and then builds one pointer from each saved record;
 * deleting removes pointers by their own key and ledger rows by the record IDs those pointers
 * hold. Other helpers read bill interface configuration into the form's page cache under
 * "taxentrykey" and "taxorgkey", compare records, and keep a distributed cache scoped by tenant
 * and bill entity.
 */
package kd.bos.ext.scmc.taxc.servicehelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.DataEntitySerializerOption;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.designer.botp.EntityParseHelper;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.ext.scmc.taxc.TradingTaxPointerConstant;
import kd.bos.ext.scmc.taxc.TradingTaxRecordConstant;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 业务增值税支持增值税联动变更基础服务类
 * 
 */
public class TradingTaxServiceHelper {

	/**
	 * Used only for the error logged in getBastax_bill_interface and the info message in
	 * getTaxOrg.
	 */
	private static Log logger = LogFactory.getLog(TradingTaxServiceHelper.class);

	/**
	 * Expiry for putBackEndCache entries, in hours, so a stored bill map lives one hour after each
	 * put.
	 */
	private static int TIMEOUT = 1;

	/**
	 * 获取布局表数据
	 * 
	 * @param bizBillEntity
	 * @param billIDs
	 * @param billentryIDs
	 * @return
	 */
	public static DynamicObject[] getTradingTaxPointer(String bizBillEntity, Set<Object> billIDs, Set<Object> billentryIDs) {
		// An empty entity key or no bill IDs returns an empty array without querying, so callers
		// can loop without a null check; a null or empty entry-ID set only widens the filter.
		if (StringUtils.isEmpty(bizBillEntity) || billIDs == null || billIDs.size() == 0) {
			return new DynamicObject[0];
		}

		QFilter qf = getCommonFilter(bizBillEntity, billIDs, billentryIDs);
		// Loads only the fields named in POINTER_SELECTOR, joined with commas into one selector
		// string.
		return BusinessDataServiceHelper.load("msbd_tradingtaxpointer",
				String.join(",", TradingTaxPointerConstant.POINTER_SELECTOR), qf.toArray());
	}

	/**
	 * 获取账簿表
	 * 
	 * @param bizBillEntity
	 * @param billIDs
	 * @param billentryIDs
	 * @param tracingTaxEntity
	 * @return
	 */
	public static DynamicObject[] getTradingTaxRecords(String bizBillEntity, Set<Object> billIDs, Set<Object> billentryIDs,
			String tracingTaxEntity) {
		// Stays null when the pointer path finds no pointers, so callers of that path must handle
		// null, while the direct path always yields an array.
		DynamicObject[] tradingTaxRecords = null;
		MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("msbd_tradingtaxrecord");
		// When the tracing entity is the ledger itself, record IDs come from the pointers'
		// "pointer" field; otherwise the ledger is filtered directly on the same bill and entry
		// conditions.
		if ("msbd_tradingtaxrecord".equals(tracingTaxEntity)) {
			DynamicObject[] pointers = getTradingTaxPointer(bizBillEntity, billIDs, billentryIDs);
			if (pointers == null || pointers.length == 0) {
				return tradingTaxRecords;
			
			}
			// The set drops duplicate record IDs when several pointers reference the same record.
			Set<Object> pointerIDs = new HashSet<>();
			for (DynamicObject pointer : pointers) {
				pointerIDs.add(pointer.getLong("pointer"));
			}

			// Loads complete records by primary key with the ledger metadata, including entry
			// collections, rather than the selector-limited pointer objects.
			tradingTaxRecords = BusinessDataServiceHelper.load(pointerIDs.toArray(), mainEntityType);
		} else {
			QFilter qf = getCommonFilter(bizBillEntity, billIDs, billentryIDs);
			// This first load selects only "id" to find matching records; the load below then
			// reads each complete record by those IDs.
			tradingTaxRecords = BusinessDataServiceHelper.load("msbd_tradingtaxrecord",
					"id", qf.toArray());
			Set<Object> pointerIDs = new HashSet<>();

			for (DynamicObject tradingTaxRecord : tradingTaxRecords) {
				pointerIDs.add(tradingTaxRecord.getLong("id"));
			}
			tradingTaxRecords = BusinessDataServiceHelper.load(pointerIDs.toArray(), mainEntityType);
		}

		return tradingTaxRecords;
	}

	/**
	 * 生成增值税记录缓存
	 * 
	 * @param tradingTaxRecords
	 * @param pointers
	 * @return
	 */
	public static String generateTradingTaxCache(DynamicObject[] tradingTaxRecords, DynamicObject[] pointers) {
		// Returns null, not an empty JSON map, when there are no records.
		if (tradingTaxRecords != null && tradingTaxRecords.length > 0) {
			// key为业务单据分录id,value为序列化后的账簿记录
			Map<String, String> cacheTargetObjStr = new HashMap<>();

			// Each record becomes one map entry; if two records resolve to the same entry ID, the
			// later one overwrites the earlier.
			for (DynamicObject tradingTaxRecord : tradingTaxRecords) {
				// 取自账簿表
				Long bizBillEntryId = tradingTaxRecord.getLong("bizbillentryid");

				// A pointer whose "pointer" equals this record's id overrides the record's own
				// entry ID; if several match, the last one wins. Example: record id 10 with
				// bizbillentryid 5 and a pointer {pointer=10, bizbillentryid=7} is stored under
				// key "7".
				if (pointers != null) {
					for (DynamicObject pointer : pointers) {
						Long pointerId = pointer.getLong("pointer");
						if (tradingTaxRecord.getLong("id") == pointerId) {
							// 取自布局表
							bizBillEntryId = pointer.getLong("bizbillentryid");
						}
					}
				}

				// The option drops entity state and type information but keeps complex and
				// collection properties, so entry rows and referenced objects go into the string.
				DataEntitySerializerOption option = buildSerializerOption();
				String serializedRecord = DataEntitySerializer.serializerToString(tradingTaxRecord, option);
				cacheTargetObjStr.put(String.valueOf(bizBillEntryId), serializedRecord);
			}
			return SerializationUtils.toJsonString(cacheTargetObjStr);
		}
		return null;
	}

	/**
	 * 生成增值税记录缓存,并填充其他基础资料字段信息
	 * 
	 * @param tradingTaxRecords
	 * @param pointer
	 * @param isFillReferenceData
	 * @return
	 */
	public static String generateTradingTaxCache(DynamicObject[] tradingTaxRecords, DynamicObject[] pointer,
			boolean isFillReferenceData) {
		// Reference data is filled only when asked for and records exist; the fill changes the
		// given records in place before they are serialized.
		if (tradingTaxRecords != null && tradingTaxRecords.length > 0 && isFillReferenceData) {
			loadCompleteObject(buildRefLoader(), tradingTaxRecords);
		}
		return generateTradingTaxCache(tradingTaxRecords, pointer);
	}

	/**
	 * 刷新单据税务计算后的缓存
	 *
	 * @param tradingTaxRecordMap 税务计算结果Map
	 * @param orginalCache        原始缓存
	 * @param bizEntryIds         要刷新的单据分录ID列表，如果不填则全部刷新
	 * @return 刷新缓存
	 */
	public static String refreshTradingTaxCache(Map<Object, DynamicObject> tradingTaxRecordMap, String orginalCache,
			List<Long> bizEntryIds) {

		Map<String, String> taxResultMap;
		// The cached JSON is parsed back into the entry-ID-to-string map that
		// generateTradingTaxCache writes.
		if (StringUtils.isNotEmpty(orginalCache)) {
			taxResultMap = SerializationUtils.fromJsonString(orginalCache, Map.class);
		} else {
			taxResultMap = new HashMap<>(); // 如果没有缓存,会return 一个新的缓存
		}

		// A partial refresh removes only the listed entries, so the others survive; e.g. a cache
		// with keys "1" and "2" and bizEntryIds [2] keeps "1" and then re-adds "2" only if the map
		// holds a record for it.
		if (bizEntryIds != null && bizEntryIds.size() > 0) {
			// 如果缓存存在,先从缓存移除这些分录信息
			bizEntryIds.forEach(bizEntryId -> {
				taxResultMap.remove(String.valueOf(bizEntryId));
			});
		} else {
			// 如果不填分录ID,则表示全部刷,先清除原先缓存
			taxResultMap.clear();
		}

		// Unlike generateTradingTaxCache, the key here is always the record's own bizbillentryid;
		// no pointers are consulted.
		if (tradingTaxRecordMap != null && tradingTaxRecordMap.size() > 0) {
			for (DynamicObject tradingTaxRecord : tradingTaxRecordMap.values()) {
				// 取自账簿表
				Long bizBillEntryId = tradingTaxRecord.getLong("bizbillentryid");
				DataEntitySerializerOption option = buildSerializerOption();
				String serializedRecord = DataEntitySerializer.serializerToString(tradingTaxRecord, option);
				taxResultMap.put(String.valueOf(bizBillEntryId), serializedRecord);
			}
		}

		// Returns JSON even when the map ends up empty, unlike generateTradingTaxCache, which
		// returns null for no records.
		return SerializationUtils.toJsonString(taxResultMap);
	}



	/**
	 * Shared by both cache builders, so every value in one cache map is serialized the same way;
	 * changing it changes the format that refreshTradingTaxCache merges into existing strings.
	 */
	public static DataEntitySerializerOption buildSerializerOption() {
		DataEntitySerializerOption option = new DataEntitySerializerOption();
		option.setIncludeDataEntityState(false);
		option.setIncludeComplexProperty(true);
		option.setIncludeCollectionProperty(true);
		option.setIncludeType(false);
		return option;
	}

	/**
	 * Always filters on the bill key and enable = "1"; a blank servicename or method is replaced
	 * by an always-true "1=1" filter, so that condition is dropped. Any exception is logged and
	 * turned into an empty array, so callers see a failure the same as no configuration.
	 */
	public static DynamicObject[] getBastax_bill_interface(String selecties, String currentBillKey, String servicename, String method) {
		QFilter billq = new QFilter("bill", "=", currentBillKey);

		QFilter _servicename = QFilter.of("1=1");
		if (StringUtils.isNotEmpty(servicename)) {
			_servicename = new QFilter("servicename", "=", servicename);
		}
		QFilter _method = QFilter.of("1=1");
		if (StringUtils.isNotEmpty(method)) {
			_method = new QFilter("method", "=", method);
		}
		QFilter enable = new QFilter("enable", "=", "1");

		try {
			Map<Object, DynamicObject> cache = BusinessDataServiceHelper.loadFromCache("bastax_bill_interface", selecties, new QFilter[] { enable, billq, _servicename, _method });
			if (null == cache || cache.isEmpty()) {
				return new DynamicObject[0];
			}
			// The array follows the iteration order of the map returned by the cached loader.
			return cache.values().toArray(new DynamicObject[cache.size()]);
		} catch (Exception e) {
			logger.error("getBastax_bill_interface error", e);
			return new DynamicObject[0];
		}

	}
	// 取计算公式
	public static DynamicObject[] getBastax_cal_formula(String selecties, String currentBillKey) {
		if (!StringUtils.isNotEmpty(currentBillKey) && !StringUtils.isNotEmpty(selecties)) {

			return null;
		}
		// Filters on the "bill" field and loads only the fields in the caller's selector.
		QFilter billq = new QFilter("bill", "=", currentBillKey);
		return BusinessDataServiceHelper
				.load("bastax_cal_formula", selecties, new QFilter[] { billq });
	}
	//同一单据返回引用其他单据
	public static DynamicObject[] getBdTaxr_billtax_configs(String selecties, String currentBillKey) {
		if (!StringUtils.isNotEmpty(currentBillKey) && !StringUtils.isNotEmpty(selecties)) {
			return null;
		}
		// Matches on "callbill" rather than "bill", so it returns configs whose calling bill is
		// the given key.
		QFilter billq = new QFilter("callbill", "=", currentBillKey);
		return BusinessDataServiceHelper.load("bdtaxr_billtax_configs", selecties,new QFilter[] { billq });
	}
	// 获取单据增值税分录标识
	public static String getTaxEntryKey(String billentity, IFormView view) {
		String taxEntryKey = null;
		String orgKey = null;
		// The page cache wins when present; an empty string stored earlier still counts as cached,
		// so a bill without configuration is queried only once per page.
		if (view != null && view.getPageCache().get("taxentrykey") != null) {
			taxEntryKey = view.getPageCache().get("taxentrykey");
		} else {
			// Only the first enabled row for service "billTaxService" is read; an empty method
			// matches any method.
			DynamicObject[] bastax_bill_interface = TradingTaxServiceHelper.getBastax_bill_interface("taxbillentrykeykey,orgkey", billentity, "billTaxService", "");
			if (bastax_bill_interface != null && bastax_bill_interface.length > 0 && bastax_bill_interface[0] != null) {
				taxEntryKey = bastax_bill_interface[0].getString("taxbillentrykeykey");
				orgKey = bastax_bill_interface[0].getString("orgkey");
			}

			// Both keys are written together, so a later getTaxOrgKey on the same view finds
			// "taxorgkey" and skips its query; missing values are stored as empty strings. Without
			// a view nothing is cached and each call queries again.
			if (view != null) {
				if (StringUtils.isNotEmpty(taxEntryKey)) {
					view.getPageCache().put("taxentrykey", taxEntryKey);
				} else {
					view.getPageCache().put("taxentrykey", "");
				}
				if (StringUtils.isNotEmpty(orgKey)) {
					view.getPageCache().put("taxorgkey", orgKey);
				} else {
					view.getPageCache().put("taxorgkey", "");
				}
			}

		}
		return taxEntryKey;
	}

	/**
	 * Each pointer supplies its own id, which is deleted from the pointer entity, and its
	 * "pointer" value, a ledger record ID; the ledger delete also requires bizbillentity to equal
	 * the given bill entity type. An empty list does nothing, and a null list throws on size().
	 */
	public static void deleteTaxcRecordsByPointer(String tracingTaxEntity, List<DynamicObject> allDeletePointers, String billEntityType) {
		/* 根据布局表id,删除布局表和账簿表 */
		if (allDeletePointers.size() > 0) {
			List<Object> addDeletePointerPKs = new ArrayList<>();
			List<Object> addDeletepointerIDs = new ArrayList<>();
			allDeletePointers.forEach(pointer -> {
				addDeletePointerPKs.add(pointer.get("id"));// 布局表id
				addDeletepointerIDs.add(pointer.get("pointer"));// 账簿表id
			});
			MainEntityType pointEntity = EntityMetadataCache.getDataEntityType("msbd_tradingtaxpointer");
			QFilter filter = new QFilter("id", "in", addDeletepointerIDs);// 账簿id in 布局表关联id
			filter.and("bizbillentity", "=", billEntityType);
			// Pointers go first and ledger rows second; this method opens no transaction of its
			// own, which removeAllTaxRecords supplies around it.
			DeleteServiceHelper.delete(pointEntity, addDeletePointerPKs.toArray(new Object[addDeletePointerPKs.size()]));
			DeleteServiceHelper.delete(tracingTaxEntity, filter.toArray());
		}
	}

	public static void insertTaxcRecordsAndPointer(String tracingTaxEntity, List<DynamicObject> addTaxRecords) {
		/* 新增布局表和账簿表 */
		if (addTaxRecords.size() > 0) {
			// Marks each record and each "tradingtaxrentry" row as changed, dirty and not from the
			// database, so the save handles them as new rows even if they were loaded or
			// deserialized.
			addTaxRecords.forEach(addTaxRecord -> {
				addTaxRecord.getDataEntityState().setBizChanged(true);
				addTaxRecord.getDataEntityState().setFromDatabase(false);
				addTaxRecord.getDataEntityState().setDirty(true);
				for (DynamicObject entry : addTaxRecord.getDynamicObjectCollection("tradingtaxrentry")) {
					entry.getDataEntityState().setBizChanged(true);
					entry.getDataEntityState().setFromDatabase(false);
					entry.getDataEntityState().setDirty(true);
				}
			});
			MainEntityType tracingTaxEntityType = EntityMetadataCache.getDataEntityType(tracingTaxEntity);

			// Pointers are built from the returned objects, so each one carries the id the record
			// has after saving.
			Object[] saveTaxRecords = SaveServiceHelper.save(tracingTaxEntityType, addTaxRecords.toArray(new DynamicObject[addTaxRecords.size()]));

			// 按账簿表落布局表
			List<DynamicObject> saveTaxPointers = new ArrayList<>();
			for (Object saveTaxRecord : saveTaxRecords) {
				DynamicObject saveTaxRec = (DynamicObject) saveTaxRecord;
				DynamicObject savePointer = BusinessDataServiceHelper.newDynamicObject("msbd_tradingtaxpointer");
				savePointer.set("pointer", saveTaxRec.get("id"));
				// When the record has no bizbillentity object, the pointer stores a single space
				// instead of null.
				savePointer.set("bizbillentity", ((saveTaxRec.getDynamicObject("bizbillentity") != null) ? saveTaxRec.getDynamicObject("bizbillentity").get("id") : " "));
				savePointer.set("bizbillid", saveTaxRec.get("bizbillid"));
				savePointer.set("bizbillentry", saveTaxRec.get("bizbillentry"));
				savePointer.set("bizbillentryid", saveTaxRec.get("bizbillentryid"));
				// The pointer date copies the record's taxcalcdate.
				savePointer.set("pointerdate", saveTaxRec.get("taxcalcdate"));
				saveTaxPointers.add(savePointer);
			}
			// Saved after the ledger records, one pointer per saved record.
			SaveServiceHelper.save(EntityMetadataCache.getDataEntityType("msbd_tradingtaxpointer"), saveTaxPointers.toArray(new DynamicObject[saveTaxPointers.size()]));// 账簿表落变更点
		}

	}

	public static boolean isEnableTracingTax(Object org, String billEntity, String tracingTaxEntity) {
		if (org != null) {
			// Accepts a Long ID or a DynamicObject, whose "id" is used; any other type passes null
			// on. A null org returns false without reading the configuration.
			Long orgId = org instanceof Long ? (Long) org : (org instanceof DynamicObject ? ((DynamicObject) org).getLong("id") : null);
			return RefConfigHelper.isEnableTracingTax(orgId, billEntity, tracingTaxEntity);
			
		}
		return false;
	}
	
	/**
	 * 获取单据的税务主体组织
	 * @param view
	 * @return
	 */
	public static Object getTaxOrg(IFormView view) {

		if (view == null) {
			return null;
		}
		// The field key comes from the bill interface configuration, cached in the page cache; the
		// result is whatever the model holds in that field, such as an object or an ID.
		String orgSign = getTaxOrgKey(view);// 类型标识
		if (StringUtils.isNotEmpty(orgSign)) {
			return (view.getModel().getValue(orgSign));
		} else {
			logger.info("getTaxOrgKey is null");
			return null;
		}

	}

	
	public static String getTaxOrgKey(IFormView view) {
		String taxOrgKey = null;
		String taxEntryKey = null;

		if (view != null) {
			// Works like getTaxEntryKey but checks "taxorgkey"; a cached empty string is returned
			// as is, which getTaxOrg then treats as empty and logs.
			String cacheTaxOrgKey = view.getPageCache().get("taxorgkey");
			if (null != cacheTaxOrgKey) {
				taxOrgKey = cacheTaxOrgKey;
			} else {
				// The bill key is the name of the view model's entity type, not a parameter.
				DynamicObject[] bastax_bill_interface = TradingTaxServiceHelper.getBastax_bill_interface("taxbillentrykeykey,orgkey", view.getModel().getDataEntityType().getName(), "billTaxService", "");
				if (bastax_bill_interface != null && bastax_bill_interface.length > 0 && bastax_bill_interface[0] != null) {
					taxOrgKey = bastax_bill_interface[0].getString("orgkey");
					taxEntryKey = bastax_bill_interface[0].getString("taxbillentrykeykey");
				}

				if (StringUtils.isNotEmpty(taxEntryKey)) {
					view.getPageCache().put("taxentrykey", taxEntryKey);
				} else {
					view.getPageCache().put("taxentrykey", "");
				}
				if (StringUtils.isNotEmpty(taxOrgKey)) {
					view.getPageCache().put("taxorgkey", taxOrgKey);
				} else {
					view.getPageCache().put("taxorgkey", "");
				}

			}

		} else {
			// A null view gives an empty string, while the String overload gives null when nothing
			// is configured.
			taxOrgKey = "";
		}

		return taxOrgKey;

	}

	/**
	 * 重载方法
	 * @param billEntity
	 * @return
	 */
	public static String getTaxOrgKey(String billEntity) {
		String taxOrgKey = null;
		// Uses no page cache; each call goes through getBastax_bill_interface and its cached
		// loader.
		DynamicObject[] bastax_bill_interface = TradingTaxServiceHelper.getBastax_bill_interface("taxbillentrykeykey,orgkey", billEntity, "billTaxService", "");
		if (bastax_bill_interface != null && bastax_bill_interface.length > 0 && bastax_bill_interface[0] != null) {
			taxOrgKey = bastax_bill_interface[0].getString("orgkey");
		}
		return taxOrgKey;
	}

	/**
	 * Entity and bill IDs are always filtered; entry IDs only when given. Example: entity "X",
	 * bills {1, 2}, entries null matches every row of bills 1 and 2.
	 */
	private static QFilter getCommonFilter(String bizBillEntity, Set<Object> billIDs, Set<Object> billentryIDs) {
		QFilter qf = new QFilter("bizbillentity", "=", bizBillEntity);
		qf.and("bizbillid", "in", billIDs);
		if (billentryIDs != null && billentryIDs.size() > 0) {
			qf.and("bizbillentryid", "in", billentryIDs);
		}
		return qf;

	}

	public static void removeAllTaxRecords(String tracingTaxEntityType, DynamicObject[] bills) {
		// Acts only when the tracing entity is the ledger; any other entity type leaves data
		// untouched.
		if ("msbd_tradingtaxrecord".equals(tracingTaxEntityType)) {

			Set<Object> bizBillIDs = new HashSet<>();
			for (DynamicObject bill : bills) {
				// Bills whose id is 0 or less are skipped; if none remain, nothing is queried or
				// deleted.
				if (bill.getLong("id") > 0) {
					bizBillIDs.add(bill.getLong("id"));
				}
			}
			if (bizBillIDs.size() > 0) {
				// All bills are filtered under the first bill's entity type.
				String billEntity = bills[0].getDataEntityType().getName();
				List<DynamicObject> pointers = Arrays.asList(getTradingTaxPointer(billEntity, bizBillIDs, null));
				// Runs the deletes in a new transaction separate from the caller's; an exception
				// marks rollback and is rethrown, and commit happens only after both deletes
				// succeed.
				try (TXHandle tx = TX.requiresNew("removeAllTaxRecords")) {
					try {
						deleteTaxcRecordsByPointer(tracingTaxEntityType, pointers, billEntity);
					} catch (Exception e) {
						tx.markRollback();
						throw e;
					}
					tx.commit();
				}
			}
		}

	}

	/**
	 * Returns true, meaning changed, when either calc date is missing or the millisecond times
	 * differ; returns false when either record is null or the dates match.
	 */
	public static boolean compareTaxRecordDB(DynamicObject taxRecord, DynamicObject taxRecordFromDB) {
		if (taxRecord != null && taxRecordFromDB != null) {
			if (taxRecord.getDate("taxcalcdate") == null || taxRecordFromDB.getDate("taxcalcdate") == null) {
				return true;
			}
			if (taxRecord.getDate("taxcalcdate").getTime() != taxRecordFromDB.getDate("taxcalcdate").getTime()) {
				return true;
			}

		}
		return false;
	}

	@SuppressWarnings("unchecked")
	public static boolean compareTaxRecord4Source(DynamicObject taxRecord, DynamicObject taxRecordSource) {
		if (taxRecord != null && taxRecordSource != null) {
			DynamicObjectCollection taxRecordEntry = taxRecord.getDynamicObjectCollection("tradingtaxrentry");
			DynamicObjectCollection taxRecordEntryDB = taxRecordSource.getDynamicObjectCollection("tradingtaxrentry");
			if (taxRecordEntry == null && taxRecordEntryDB != null) {
				return true;
			}
			if (taxRecordEntry != null && taxRecordEntryDB == null) {
				return true;
			}
			if (taxRecordEntry != null && taxRecordEntryDB != null) {
				if (taxRecordEntry.size() != taxRecordEntryDB.size()) {
					return true;
				}
				for (int i = 0; i < taxRecordEntry.size(); i++) {
					DynamicObject taxRecordEntryItem = taxRecordEntry.get(i);
					DynamicObject taxRecordEntryDBItem = taxRecordEntryDB.get(i);

					// 比较基础资料属性
					for (String propName : TradingTaxRecordConstant.COMPARE_PROPS) {
						if (compareDynamicObjectProp(propName, taxRecordEntryItem, taxRecordEntryDBItem)) {
							return true;
						}
					}

					// 比较金额属性
					for (String propName : TradingTaxRecordConstant.COMPARE_BIGDECIMAL_PROPS) {
						if (compareBigDecimalProp(propName, taxRecordEntryItem, taxRecordEntryDBItem)) {
							return true;
						}
					}

				}
			}
		}

		return false;
	}

	/**
	 * Counts as changed only when both sides hold an object and their ids differ; a null on either
	 * side counts as unchanged.
	 */
	private static boolean compareDynamicObjectProp(String prop, DynamicObject taxRecordEntryItem, DynamicObject taxRecordEntryDBItem) {
		boolean isUpdate = false;

		DynamicObject propObj = taxRecordEntryItem.getDynamicObject(prop);
		DynamicObject propObjDB = taxRecordEntryDBItem.getDynamicObject(prop);

		if (propObj != null && propObjDB != null) {
			if (propObj.getLong("id") != propObjDB.getLong("id")) {
				isUpdate = true;
			}
		}
		return isUpdate;
	}

	/**
	 * compareTo ignores scale, so 1.0 and 1.00 are equal; a null on either side counts as
	 * unchanged.
	 */
	private static boolean compareBigDecimalProp(String prop, DynamicObject taxRecordEntryItem, DynamicObject taxRecordEntryDBItem) {
		boolean isUpdate = false;

		BigDecimal propValue = taxRecordEntryItem.getBigDecimal(prop);
		BigDecimal propValueDB = taxRecordEntryDBItem.getBigDecimal(prop);
		if (propValue != null && propValueDB != null) {
			if (propValue.compareTo(propValueDB) != 0) {
				isUpdate = true;
			}
		}
		return isUpdate;
	}

	/**
	 * Fills reference data using the ledger's metadata, whatever the objects' own type is.
	 */
	public static void loadCompleteObject(IRefrencedataProvider refLoader, DynamicObject[] objs) {
		refLoader.fillReferenceData(objs, EntityMetadataCache.getDataEntityType("msbd_tradingtaxrecord"));
	}

	/**
	 * The provider passes the given objects and type straight to BusinessDataReader.loadRefence.
	 */
	public static IRefrencedataProvider buildRefLoader() {
		return ((objs, dType) -> {
			BusinessDataReader.loadRefence(objs, dType);
		});
	}
	
	/**
	 * 主键为空或为0时生成全局id
	 * @param curObj
	 */
	public static void genPKValue(DynamicObject curObj) {
		// A null key or a key equal to Long 0 gets a new global long ID in "id"; any other key is
		// kept.
		if (curObj.getPkValue() == null || Long.valueOf("0").equals((curObj.getPkValue()))
				) {
			curObj.set("id",
					DBServiceHelper.genGlobalLongId());
		}
	}

    /**
     * Maps each tax org to its company org through OrgHelper with upward search, then reads id,
     * number, name and taxpayertype from "bos_org". Orgs with no company, or whose company row is
     * not found, are left out; empty input gives an empty map.
     */
    public static Map<Long,DynamicObject> getCompanyByTaxOrgIds(Set<Long> orgIds) {
        Map<Long,DynamicObject> companyByTaxOrg = new HashMap<>();
        if (orgIds == null || orgIds.isEmpty()) {
            return companyByTaxOrg;
        }
        Map<String,Object> param = new HashMap<>();
        param.put("isBizUnit", Boolean.FALSE);
        param.put("isSearchUpward", Boolean.TRUE);
        Map<Long,Long> companyByOrg = OrgHelper.getCompanyByOrgAndCorporation(new ArrayList<>(orgIds),param);
        if (companyByOrg.isEmpty()) {
            return companyByTaxOrg;
        }
        List<Long> accountIds = new ArrayList<>(companyByOrg.values());
        QFilter qFilter = new QFilter("id","in",accountIds);
        DynamicObjectCollection orgCollection = QueryServiceHelper.query("bos_org", "id,number,name,taxpayertype", new QFilter[]{qFilter});
        if (orgCollection == null || orgCollection.isEmpty()) {
            return companyByTaxOrg;
        }
        Map<Long,DynamicObject> accountOrgMap = new HashMap<>();
        for (DynamicObject org : orgCollection) {
            Long orgId = org.getLong("id");
            accountOrgMap.put(orgId,org);
        }
        for (Long orgId : orgIds) {
            Long accountId = companyByOrg.get(orgId);
            if (accountId != null && accountOrgMap.containsKey(accountId)) {
                DynamicObject accountOrg = accountOrgMap.get(accountId);
                companyByTaxOrg.put(orgId,accountOrg);
            }
        }
        return companyByTaxOrg;
    }

    /**
     * 根据币别优先级查找并返回币别字段，优先级顺序：结算币别(settlecurrency) > 币别(currency) > 计价币别（settlescurrency）
     * @param tgtMainType 实体
     * @return String 币别字段名称
     */
    public static String getCurrencyField(MainEntityType tgtMainType) {
        // Checks the fields in priority order and returns "" when none exist; e.g. an entity with
        // both "currency" and "settlescurrency" gives "currency".
        if (tgtMainType.getAllFields().containsKey("settlecurrency")) {
            return "settlecurrency";
        }
        if (tgtMainType.getAllFields().containsKey("currency")) {
            return "currency";
        }
        if (tgtMainType.getAllFields().containsKey("settlescurrency")) {
            return "settlescurrency";
        }
        return "";
    }

    /**
     * 根据fieldKey构建多语言字段名
     * 
     * @param factor 字段标识
     * @param mainType 实体对象
     * @return
     */
    public static String getPropFullName(String factor, EntityType mainType) {
        // Drops the first dot-separated segment of the full caption and keeps the rest; e.g.
        // "A.B.C" becomes "B.C", and a caption without a dot is returned unchanged.
        String factors_name = EntityParseHelper.buildPropFullCaption(mainType, factor);
        String[] factors_name_split = factors_name.split("\\.");
        if (factors_name_split.length > 1) {
            factors_name = factors_name_split[1];
            for (int i = 2; i < factors_name_split.length; i++) {
                factors_name = factors_name + "." + factors_name_split[i];
            }
        }
        return factors_name;
    }

    public static void putBackEndCache(String billEntityType, String billID, Map<String, String> billTaxRecord) {
        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(billEntityType) && kd.bos.dataentity.utils.StringUtils.isNotEmpty(billID) && billTaxRecord != null && billTaxRecord.size() > 0) {
            // The region name is tenant ID, "_" and bill entity, and the key is the bill ID; an
            // empty or null map is not stored.
            DistributeSessionlessCache region = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(new StringBuilder(RequestContext.get().getTenantId()).append("_").append(billEntityType).toString());
            region.put(billID, billTaxRecord, TIMEOUT, TimeUnit.HOURS);
        }
    }

    public static Map<String, String> getBackEndCache(String billEntityType, String billID) {
       
        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(billEntityType) && kd.bos.dataentity.utils.StringUtils.isNotEmpty(billID)) {
            // Returns the stored map from the same region as putBackEndCache, or null when inputs
            // are empty or no entry exists.
            DistributeSessionlessCache region = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(new StringBuilder(RequestContext.get().getTenantId()).append("_").append(billEntityType).toString());
            if (region.contains(billID)) {
                return region.getAll(billID);
            }
        }
        return null;
    }
    
    public static void clearBackEndCache(String billEntityType, String billID) {
        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(billEntityType) && kd.bos.dataentity.utils.StringUtils.isNotEmpty(billID)) {
            DistributeSessionlessCache region = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(new StringBuilder(RequestContext.get().getTenantId()).append("_").append(billEntityType).toString());
            // Removes the bill's entry from the same tenant and entity region.
            region.remove(billID);
        }
    }
    /**
     * 根据单据实体标识判断是否为实现变更启用，是否为变更单
     * @param billEntityType
     * @return
     */
    public static boolean isChangeBill(String billEntityType) {
        // Only these seven entity keys return true; any other key, including null, returns false.
        if ("conm_xpurcontract".equals(billEntityType)
                || "conm_xsalcontract".equals(billEntityType) 
                || "conm_xpurplanbill".equals(billEntityType)
                || "sctm_xscpo".equals(billEntityType)
                || "sm_xssalorder".equals(billEntityType)
                || "pm_xpurapplybill".equals(billEntityType)
                || "pm_xspurorderbill".equals(billEntityType)) {
            return true;
        }
        return false;
    }
}
