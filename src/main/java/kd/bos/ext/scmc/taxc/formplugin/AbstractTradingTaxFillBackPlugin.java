/*
 * Writes recalculated trading-tax figures back onto the open bill when the trading-tax child form
 * closes with the action id tax_close_callback. closedCallBack runs the checks in order:
 * reference-config metadata must exist, enabled mappings must be found for this bill entity and
 * org, and tax detail records must be present. It then passes a clone of the bill to the
 * subclass's synchTaxAmount. executeFillBack splits the mappings into header and entry fields and
 * writes the returned values inside a beginInit/endInit block. Fields named by
 * getTriggerPropertyChangeField are skipped in that block and written afterwards, outside it.
 * Finally the mapped header fields and entry keys are refreshed in the view.
 */
package kd.bos.ext.scmc.taxc.formplugin;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.ext.scmc.taxc.RefConfigReCalMapping;
import kd.bos.ext.scmc.taxc.TaxcRecordFillBack;
import kd.bos.ext.scmc.taxc.servicehelper.RefConfigHelper;
import kd.bos.ext.scmc.taxc.servicehelper.TradingTaxServiceHelper;
import kd.bos.ext.scmc.taxc.servicehelper.TradingTaxViewHelper;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * @desc: 获取交易页面上修改税金的后 更新交易税金单引用业务实
 *
 */
public abstract class AbstractTradingTaxFillBackPlugin extends AbstractBillPlugIn {

	private static final Log logger = LogFactory.getLog(AbstractTradingTaxFillBackPlugin.class);

	@Override
	public void initialize() {

		super.initialize();
		// 参数传递
		this.getPageCache().put("close_callback_plugin", this.getPluginName());
	}

	/**
	 * 获取交易税金单实体标识
	 */
	protected String getTracingTaxEntity() {
		// The same entity key is used both to look up the reference mappings and to read the tax
		// detail records from the view, so an override changes both.
		return "msbd_tradingtaxrecord";
	}


	/**
	 * 引用实体配置为分录 并且将自身的分录字段和交易税金单分录字段做为映射关系,需要判断当前字段是否需要更新 如果是自身的某个字段不存则将会出现修改不刷新
	 */
	protected String[] getTriggerPropertyChangeField() {

		// With the default empty array, every mapped field is written inside the init block and
		// setValueHasPropertyChange is never called.
		return new String[0];
	}

	/**
	 * 交易构件引用该基类的必须实现此方法将计算交易税金映射进来
	 * 
	 * @param billNew
	 * @param taxEntryKey
	 * @param tradingTaxRecords
	 */
	protected abstract TaxcRecordFillBack synchTaxAmount(DynamicObject billNew, String taxEntryKey,
			List<DynamicObject> tradingTaxRecords);


	/**
	 * 交易构件关闭回调事件
	 * 
	 * @param e
	 */
	public void closedCallBack(ClosedCallBackEvent e) {
		// Any exception below is caught, logged and shown as an error notification; it is not
		// rethrown.
		try {
			String actionId = e.getActionId();
			// Close callbacks with any other action id return at once, leaving them to other
			// handling on the same form.
			if (!"tax_close_callback".equals(actionId)) {
				return;
			}

			IDataModel model = this.getModel();
			IFormView view = this.getView();

			String billEntityKey = model.getDataEntityType().getName();
			if (!RefConfigHelper.hasRefConfigMateData()) {
				logger.info("当前环境没有 引用实体配置元数据");
				return;
			}

			// orgId stays 0 when no tax org is found or it is neither a Long nor a DynamicObject,
			// and 0 is still passed on to the mapping lookup.
			Long orgId = 0L;
			Object org = TradingTaxServiceHelper.getTaxOrg(view);
			if (org != null) {
				// For example, a DynamicObject org whose id is 1001 yields orgId 1001, and a Long
				// 1001 is used as it is.
				orgId = (org instanceof Long) ? (Long) org : (org instanceof DynamicObject) ? ((DynamicObject) org).getLong("id") : 0L;
			}

			List<RefConfigReCalMapping> refConfigReCalInfo = RefConfigHelper.getRefConfigReCalInfo(billEntityKey, this.getTracingTaxEntity(), orgId);
			if (refConfigReCalInfo.isEmpty()) {
				logger.info("当前组织{}，当前实体{}，没有启用的交易税金单引用实体配置", orgId, billEntityKey);
				return;
			}


			// 交易税金关系映射中的税金key
			String taxEntryKey = TradingTaxServiceHelper.getTaxEntryKey(billEntityKey, view);
			List<DynamicObject> taxRecords = TradingTaxViewHelper.getAllTaxDetail(view, this.getTracingTaxEntity());
			if (taxRecords == null || taxRecords.isEmpty()) {
				logger.info("当前组织{}，当前实体{}，没有交易税金单记录", orgId, billEntityKey);
				return;
			}

			DynamicObject bill = model.getDataEntity(true);
			if (bill != null) {
				// synchTaxAmount works on a copy, so the model itself is changed only through
				// executeFillBack.
				CloneUtils cloneUtils = new CloneUtils(false, false);
				DynamicObject billNew = (DynamicObject) cloneUtils.clone(bill);
				TaxcRecordFillBack fillBackInfo = this.synchTaxAmount(billNew, taxEntryKey, taxRecords);
				// A null fill-back result skips all model writes, but executeFillBackExt still
				// receives the clone.
				if (fillBackInfo != null) {
					this.executeFillBack(model, view, fillBackInfo, refConfigReCalInfo);
				}
				// 回填扩展
				executeFillBackExt(billNew);
			}

		} catch (Exception err) {
			getView().showErrorNotification(
					ResManager.loadKDString("税额修改回填异常，请先检查配置信息。", "TaxFillBackValidator_1", "bos-ext-scmc"));
			logger.error("tax_close_callback", err);
		}
	}
	
	/**
	 * 回填操作执行后，扩展方法
	 * @param billNew 克隆后的单据数据
	 */
	protected void executeFillBackExt(DynamicObject billNew) {
		//无任何操作，需要子类回填操作执行之后操作的，覆盖该方法。
	}


	/**
	 * 执行回填操作
	 * 
	 * @param model
	 * @param view
	 * @param fillBackInfo 回填信息
	 * @param refConfigReCalInfo 引用配置信息
	 */
	private void executeFillBack(IDataModel model, IFormView view, TaxcRecordFillBack fillBackInfo,
			List<RefConfigReCalMapping> refConfigReCalInfo) {

		// Repeats the caller's checks, so the method can be called on its own.
		if (fillBackInfo == null || refConfigReCalInfo.isEmpty()) {
			return;
		}

		logger.debug("引用实体配置{}", SerializationUtils.toJsonString(refConfigReCalInfo));
		logger.debug("回填对象{}", SerializationUtils.toJsonString(fillBackInfo));


		// key 计算字段；value 计算关系
		Map<String, RefConfigReCalMapping> showFieldsHead = new HashMap<>(); // key为计算字段
		Map<String, RefConfigReCalMapping> showFieldsEntry = new HashMap<>();
		Set<String> needUpdateViewHeadFiled = new HashSet<>(); // 更新到View中的单据头计算字段集合
		Set<String> needUpdateViewEntryKey = new HashSet<>(); // 更新到View中的所有分录实体集合, 如果一个不同的界面多个分录更新建议更新为更新Model

		// Mappings are keyed by calculation field. If two configs share one, the later one
		// replaces the earlier in the map, but both biz fields or entry keys still join the
		// refresh sets.
		for (RefConfigReCalMapping config : refConfigReCalInfo) {
			String calField = config.getCalField();
			if (Boolean.TRUE.equals(config.getIsEntry())) {
				showFieldsEntry.put(calField, config);
				// 更新到View中的所有分录实体集合
				needUpdateViewEntryKey.add(config.getEntryKey());
			} else {
				showFieldsHead.put(calField, config);
				// 更新到View中的单据头计算字段集合
				needUpdateViewHeadFiled.add(config.getBizFiled());
			}
		}

		// endInit sits in finally, so the model leaves init mode even if a setValue throws
		// partway.
		model.beginInit();
		try {
			// 分录属性赋值
			handleEntryFields(model, fillBackInfo, showFieldsEntry);

			// 单据头属性赋值
			handleHeadFields(model, fillBackInfo, showFieldsHead);
		} finally {
			model.endInit();
		}
		
		// Trigger fields are written only after endInit, outside the init block that wraps the
		// other writes.
		for (String field : this.getTriggerPropertyChangeField()) {
			this.setValueHasPropertyChange(model, view, fillBackInfo, showFieldsEntry, showFieldsHead, field);
		}

		// 更新界面
		if (!needUpdateViewHeadFiled.isEmpty()) {
			for (String field : needUpdateViewHeadFiled) {
				view.updateView(field);
			}
		}

		// 更新界面
		if (!needUpdateViewEntryKey.isEmpty()) {
			for (String entryKey : needUpdateViewEntryKey) {
				view.updateView(entryKey);
			}
		}

	}

	/**
	 * 处理分录字段
	 */
	private void handleEntryFields(IDataModel model, TaxcRecordFillBack fillBackInfo,
			Map<String, RefConfigReCalMapping> showFieldsEntry) {

		// 准备字段映射（前端 -> 回填来源）
		Map<String, Object> fieldMap = new HashMap<>();
		// Keys are calculation-field names matched against the entry mappings. Each value is a
		// TreeMap from row index to that row's new value.
		fieldMap.put("taxamount", fillBackInfo.getTaxAmount());
		fieldMap.put("taxrateid", fillBackInfo.getTaxRateId());
		fieldMap.put("taxrate", fillBackInfo.getTaxRate());
		fieldMap.put("curtaxamount", fillBackInfo.getCurTaxAmount());
		fieldMap.put("discountamount", fillBackInfo.getDiscountAmount());
		fieldMap.put("amountandtax", fillBackInfo.getAmountAndTax());
		fieldMap.put("curamountandtax", fillBackInfo.getCurAmountAndTax());
		fieldMap.put("priceandtax", fillBackInfo.getPriceAndTax());
		fieldMap.put("actualprice", fillBackInfo.getActualPrice());
		fieldMap.put("actualtaxprice", fillBackInfo.getActualTaxPrice());
		fieldMap.put("intercostamt", fillBackInfo.getInterCostAmt());

		List<String> triggerField = Arrays.asList(getTriggerPropertyChangeField());
		// 统一遍历处理
		for (Map.Entry<String, Object> entry : fieldMap.entrySet()) {
			String fieldName = entry.getKey();
			Object valueMap = entry.getValue();

			// A field is written only if it has values, has an entry mapping and is not in the
			// trigger list; trigger fields are written later by setValueHasPropertyChange.
			if (valueMap == null || !showFieldsEntry.containsKey(fieldName) || triggerField.contains(fieldName)) {
				continue; // 如果 triggerField 中存在 fieldName，则跳过
			}

			String targetField = showFieldsEntry.get(fieldName).getBizFiled();

			// 特殊处理 taxrateid
			if ("taxrateid".equals(fieldName)) {
				// Tax rate ids carry a DynamicObject per row, while all other fields carry
				// BigDecimals. For example, {0=13.00, 2=6.00} sets the target field on rows 0 and
				// 2 and leaves row 1 unchanged.
				TreeMap<Integer, DynamicObject> taxRateMap = (TreeMap<Integer, DynamicObject>) valueMap;
				if (!taxRateMap.isEmpty()) {
					for (Map.Entry<Integer, DynamicObject> taxRateEntry : taxRateMap.entrySet()) {
						model.setValue(targetField, taxRateEntry.getValue(), taxRateEntry.getKey());
					}
				}
			} else {
				TreeMap<Integer, BigDecimal> decimalMap = (TreeMap<Integer, BigDecimal>) valueMap;
				if (!decimalMap.isEmpty()) {
					for (Map.Entry<Integer, BigDecimal> valueEntry : decimalMap.entrySet()) {
						model.setValue(targetField, valueEntry.getValue(), valueEntry.getKey());
					}
				}
			}
		}
	}

	/**
	 * 处理单据头字段
	 */
	private void handleHeadFields(IDataModel model, TaxcRecordFillBack fillBackInfo,
			Map<String, RefConfigReCalMapping> showFieldsHead) {

		// Uses the same skip rules as the entry fields: null value, no header mapping, or listed
		// as a trigger field.
		List<String> triggerField = Arrays.asList(getTriggerPropertyChangeField());

		// totaltaxamount
		BigDecimal totalTaxAmount = fillBackInfo.getTotalTaxAmount();
		if (totalTaxAmount != null && showFieldsHead.containsKey("totaltaxamount")
				&& !triggerField.contains("totaltaxamount")) {
			String totalTaxAmountField = showFieldsHead.get("totaltaxamount").getBizFiled();
			model.setValue(totalTaxAmountField, totalTaxAmount);
		}

		// totalallamount
		BigDecimal totalAllAmount = fillBackInfo.getTotalAllAmount();
		if (totalAllAmount != null && showFieldsHead.containsKey("totalallamount")
				&& !triggerField.contains("totalallamount")) {
			String totalAllAmountField = showFieldsHead.get("totalallamount").getBizFiled();
			model.setValue(totalAllAmountField, totalAllAmount);
		}

		// curtotalallamount
		BigDecimal curTotalAllAmount = fillBackInfo.getCurTotalAllAmount();
		if (curTotalAllAmount != null && showFieldsHead.containsKey("curtotalallamount")
				&& !triggerField.contains("curtotalallamount")) {
			String curTotalAllAmountField = showFieldsHead.get("curtotalallamount").getBizFiled();
			model.setValue(curTotalAllAmountField, curTotalAllAmount);
		}
	}

	/**
	 * 判断该字段是否需要触发属性修改事件
	 */
	private void setValueHasPropertyChange(IDataModel model, IFormView view, TaxcRecordFillBack fillBackInfo,
			Map<String, RefConfigReCalMapping> showFieldsEntry, Map<String, RefConfigReCalMapping> showFieldsHead,
			String calField) {

		// 单据头字段
		if (showFieldsHead.containsKey(calField)) {
			// A calculation field may be mapped in both the header and the entry maps, so both
			// branches can run for the same name.
			handleHeadField(model, fillBackInfo, showFieldsHead, calField);
		}

		// 单据体字段
		if (showFieldsEntry.containsKey(calField)) {
			handleEntryField(model, fillBackInfo, showFieldsEntry, calField);
		}
	}

	/**
	 * 处理单据头字段赋值
	 */
	private void handleHeadField(IDataModel model, TaxcRecordFillBack fillBackInfo,
			Map<String, RefConfigReCalMapping> showFieldsHead, String calField) {

		BigDecimal value = getHeadFieldValue(fillBackInfo, calField);
		if (value != null) {
			RefConfigReCalMapping config = showFieldsHead.get(calField);
			// A mapping with no biz field is skipped here instead of passing a null field name to
			// setValue.
			if (config != null && config.getBizFiled() != null) {
				model.setValue(config.getBizFiled(), value);
			}
		}
	}

	/**
	 * 处理单据体字段赋值
	 */
	private void handleEntryField(IDataModel model, TaxcRecordFillBack fillBackInfo,
			Map<String, RefConfigReCalMapping> showFieldsEntry, String calField) {

		Object valueMap = getEntryFieldValue(fillBackInfo, calField);
		if (valueMap != null) {
			RefConfigReCalMapping config = showFieldsEntry.get(calField);
			if (config != null && config.getBizFiled() != null) {
				String targetField = config.getBizFiled();

				// 特殊处理 taxrateid
				if ("taxrateid".equals(calField)) {
					TreeMap<Integer, DynamicObject> taxRateMap = (TreeMap<Integer, DynamicObject>) valueMap;
					if (taxRateMap != null && !taxRateMap.isEmpty()) {
						for (Map.Entry<Integer, DynamicObject> entry : taxRateMap.entrySet()) {
							// Unlike handleEntryFields, rows whose value is null are skipped, so
							// they keep their current value.
							if (entry.getValue() != null) {
								model.setValue(targetField, entry.getValue(), entry.getKey());
							}
						}
					}
				} else {
					TreeMap<Integer, BigDecimal> decimalMap = (TreeMap<Integer, BigDecimal>) valueMap;
					if (decimalMap != null && !decimalMap.isEmpty()) {
						for (Map.Entry<Integer, BigDecimal> entry : decimalMap.entrySet()) {
							if (entry.getValue() != null) {
								model.setValue(targetField, entry.getValue(), entry.getKey());
							}
						}
					}
				}
			}
		}
	}

	/**
	 * 获取单据头字段值
	 */
	private BigDecimal getHeadFieldValue(TaxcRecordFillBack fillBackInfo, String calField) {
		// Names outside these three return null, and handleHeadField then writes nothing.
		switch (calField) {
		case "totaltaxamount":
			return fillBackInfo.getTotalTaxAmount();
		case "totalallamount":
			return fillBackInfo.getTotalAllAmount();
		case "curtotalallamount":
			return fillBackInfo.getCurTotalAllAmount();
		default:
			return null;
		}
	}

	/**
	 * 获取单据体字段值
	 */
	private Object getEntryFieldValue(TaxcRecordFillBack fillBackInfo, String calField) {
		// Covers the same eleven names as the map in handleEntryFields. An unknown name returns
		// null and handleEntryField writes nothing.
		switch (calField) {
		case "taxamount":
			return fillBackInfo.getTaxAmount();
		case "taxrateid":
			return fillBackInfo.getTaxRateId();
		case "taxrate":
			return fillBackInfo.getTaxRate();
		case "curtaxamount":
			return fillBackInfo.getCurTaxAmount();
		case "discountamount":
			return fillBackInfo.getDiscountAmount();
		case "amountandtax":
			return fillBackInfo.getAmountAndTax();
		case "curamountandtax":
			return fillBackInfo.getCurAmountAndTax();
		case "priceandtax":
			return fillBackInfo.getPriceAndTax();
		case "actualprice":
			return fillBackInfo.getActualPrice();
		case "actualtaxprice":
			return fillBackInfo.getActualTaxPrice();
		case "intercostamt":
			return fillBackInfo.getInterCostAmt();
		default:
			return null;
		}

	}
}
