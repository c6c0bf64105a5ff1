/*
 * Runs the batch trading-tax calculation for a list of bills in two phases and hands the results
 * from one phase to the next through an operation variable. `executeOperate` groups the bills by
 * tax organization and computes tax records for each organization that has trading tax enabled. It
 * then serializes those records into `batch_calc_tracingtax_info`. `callOperation` runs the base
 * operation first, then reads that variable back only for the bills the base operation returned.
 * Tax records are replaced only when the `open_fill_back` variable is present.
 */
package kd.bos.ext.scmc.taxc.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.DataEntityDeserializerOption;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.ext.scmc.taxc.servicehelper.TradingTaxCalcHelper;
import kd.bos.ext.scmc.taxc.servicehelper.TradingTaxServiceHelper;
import kd.bos.ext.scmc.taxc.validator.TaxBatchCalcValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.operation.EntityOperateService;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * @className: TaxBatchCalcOpService
 * @description: 交易税金列表点击计算动作插件基类
 */
public class TaxBatchCalcOpService extends EntityOperateService {

	private static final Log log = LogFactory.getLog(TaxBatchCalcOpService.class);

	/**
	 * 构建要加载的字段属性
	 */
	@Override
	protected void preparePropertys(List<String> fieldKeys) {
		// Adds every property the tax calculation reads, so the bills passed to `executeOperate`
		// carry those fields.
		fieldKeys.addAll(TradingTaxCalcHelper.getAllTaxCalcProperties(this.billEntityType));
	}

	/**
	 * 增加默认校验器
	 */
	@Override
	protected void addDefaultValidator(List<AbstractValidator> validators) {
		validators.add(new TaxBatchCalcValidator());
	}

	/**
	 * 调用交易税金计算函数
	 */
	protected void executeOperate(DynamicObject[] dynamicObjects) {
		try {
			// 获取税组织主键属性标识
			String orgSign = TradingTaxServiceHelper.getTaxOrgKey(this.billEntityType.getName());
			// With no tax org key for this bill type, nothing is computed and the variable is
			// never set, so `callOperation` finds no tax data.
			if (StringUtils.isNotEmpty(orgSign)) {
				// 按税组织分组，计算交易税金
				Map<Long, List<DynamicObject>> groupedByOrgSign = Arrays.stream(dynamicObjects)
						.filter(entity -> entity.getDynamicObject(orgSign) != null)
						.collect(Collectors.groupingBy(t -> t.getDynamicObject(orgSign).getLong("id")));
				// 用于放置带有交易税金的计算结果
				List<DynamicObject> watingSaveData= new ArrayList<>();
				// The filter drops bills with no tax org; for example, five bills spread over orgs
				// 1 and 2 form two groups, and only groups whose org has trading tax enabled add
				// records.
				groupedByOrgSign.forEach((org, objs) -> {
					// 判断是否开启事中税务报税启用
					if (TradingTaxServiceHelper.isEnableTracingTax(org, this.billEntityType.getName(),"msbd_tradingtaxrecord")) {
						//调用核心处理，包装数据返回
						Map<Object, DynamicObject> tradingTaxRecordMap = TradingTaxCalcHelper.billTaxService(objs.toArray(new DynamicObject[objs.size()]));
						// Only the map's values, the tax records themselves, are kept for saving.
						watingSaveData.addAll(tradingTaxRecordMap.values());
					}
				});
				// 计算结果加载完整数据
				DynamicObject[] watingArrays = watingSaveData.toArray(new DynamicObject[watingSaveData.size()]);
				// Referenced data is loaded into the records before they are serialized, so the
				// cached string holds complete objects.
				TradingTaxServiceHelper.loadCompleteObject(TradingTaxServiceHelper.buildRefLoader(),watingArrays);
				// 把计算结果生成缓存字符串，保存时写入
				String tradingTaxCache = TradingTaxServiceHelper.generateTradingTaxCache(watingArrays,null);
				// 将计算结果字符串放入操作参数
				this.getOption().setVariableValue("batch_calc_tracingtax_info", tradingTaxCache);
			}
		} catch (Exception e) {
			// The error is logged and rethrown, so the operation still fails.
			log.error(e);
			throw e;
		}
	}

	/**
	 * 保存计算处理结果
	 */
	@Override
	protected DynamicObject[] callOperation(DynamicObject[] objs) {
		// Only the bills the base operation returns as successful are saved again or have their
		// tax records replaced.
		DynamicObject[] successObjs = super.callOperation(objs);
		return executeCallOperation(successObjs);
	}

	/**
	 * 执行保存计算处理结果
	 */
	private DynamicObject[] executeCallOperation(DynamicObject[] successObjs) {
		// 保存单据回填标识
		if (this.getOption().getVariables().containsKey("open_fill_back")) {
			// The flag must equal the exact string "true" to re-save the bills; any other value
			// skips that save, but tax records are still processed below.
			String open_fill_back = (String) this.getOption().getVariables().get("open_fill_back");
			if ("true".equals(open_fill_back)) {
				SaveServiceHelper.save(successObjs);
			}
			// This check sits inside the `open_fill_back` check, so without that key no tax
			// records are written even when the cache exists.
			if (this.getOption().getVariables().containsKey("batch_calc_tracingtax_info")) {
				// 获取税金数据
				String taxResultStr = (String) this.getOption().getVariables().get("batch_calc_tracingtax_info");
				if (StringUtils.isNotEmpty(taxResultStr)) {
					// 回填税金数据
					DataEntityDeserializerOption option = new DataEntityDeserializerOption();
					// The records are rebuilt without entity state, so only their field values are
					// restored.
					option.setIncludeDataEntityState(false);
					MainEntityType tracingTaxEntityType = EntityMetadataCache.getDataEntityType(getTracingTaxEntity());
					// The cache is read as a map whose values are each one serialized tax record;
					// empty values are skipped below.
					Map<String, String> taxResultMap = SerializationUtils.fromJsonString(taxResultStr, Map.class);
					List<DynamicObject> taxRecords= new ArrayList<>();
					// 批量解析税金记录
					taxResultMap.values().forEach(taxRecordSingle ->{
						if(StringUtils.isNotEmpty(taxRecordSingle)){
							DynamicObject taxRecord = (DynamicObject) DataEntitySerializer.deSerializerFromString(taxRecordSingle,tracingTaxEntityType,option);
							taxRecords .add(taxRecord);
						}
					});
					// The old records of the successful bills are removed and the new ones
					// inserted; when there are no records, the old ones are left in place.
					if(taxRecords.size()>0){
						// 如果两张单据的数据路由一致则不使用子事务
						if(this.billEntityType.getDBRouteKey().equals(tracingTaxEntityType.getDBRouteKey())){
							// 移除税金记录与指针集合
							TradingTaxServiceHelper.removeAllTaxRecords(tracingTaxEntityType.getName(),successObjs);
							// 创建税金记录与指针
							TradingTaxServiceHelper.insertTaxcRecordsAndPointer(tracingTaxEntityType.getName(),taxRecords);
						}else {
							// 数据路由不一致，需要开启事务处理以便回滚删除数据
							try (TXHandle tx = TX.requiresNew(TaxBatchCalcOpService.class.getName())) {
								// In a separate new transaction, removal and insertion commit
								// together; a failure in either marks a rollback and rethrows.
								try {
									// 更新税金记录与指针
									// 移除税金记录与指针集合
									TradingTaxServiceHelper.removeAllTaxRecords(tracingTaxEntityType.getName(),successObjs);
									// 创建税金记录与指针
									TradingTaxServiceHelper.insertTaxcRecordsAndPointer(tracingTaxEntityType.getName(),taxRecords);
								} catch (Exception e) {
									tx.markRollback();
									log.error(e);
									throw e;
								}
								// The commit is reached only when both removal and insertion
								// succeed.
								tx.commit();
							}
						}
					}
				}
			}
		}
		return successObjs;
	}

	/**
	 * Subclasses can override this to point at another record entity; it drives the metadata
	 * lookup and both helper calls above.
	 */
	protected String getTracingTaxEntity(){
		return "msbd_tradingtaxrecord";
	}
}
