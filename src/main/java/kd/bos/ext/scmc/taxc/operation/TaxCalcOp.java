/*
 * Runs the tax-calculation ("计税") action on a single open bill form. It checks that a tax org key
 * exists and that trading tax is enabled for the bill's organization. It then checks that every
 * required tax factor is filled in before building the trading tax info on the view. Each failed
 * check shows a message instead, and the base operation runs in every branch.
 */
package kd.bos.ext.scmc.taxc.operation;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.scmc.taxc.servicehelper.TradingTaxCalcHelper;
import kd.bos.ext.scmc.taxc.servicehelper.TradingTaxServiceHelper;
import kd.bos.ext.scmc.taxc.servicehelper.TradingTaxViewHelper;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

/**
 * @className: TaxCalcOp
 * @description: 交易税金单据操作继承插件
 */
public class TaxCalcOp extends FormOperate {
	private static final Log log = LogFactory.getLog(TaxCalcOp.class);

	@Override
	protected boolean beforeInvokeOperation(OperationResult result) {
		return super.beforeInvokeOperation(result);
	}

	@Override
	public OperationResult invokeOperation() {
		// An empty tax org key means this bill type has no enabled tax service record, which leads
		// to the message at the end.
		if (StringUtils.isNotEmpty(TradingTaxServiceHelper.getTaxOrgKey(this.getView()))) {
			// 判断是否开启事中税务报税启用
			if (TradingTaxServiceHelper.isEnableTracingTax(
					TradingTaxServiceHelper.getTaxOrg(this.getView()),
					this.getView().getModel().getDataEntityType().getName(), "msbd_tradingtaxrecord")) {
				log.info("交易税金计算表单操作:计税");
				// 校验输入计税要素是否完整
				if(!checkCalcFactor(this.getView().getModel().getDataEntity(true))) {
					// When factors are missing, `checkCalcFactor` has already shown the message,
					// so tax info is not created and only the base operation runs.
					return super.invokeOperation();
				}
				TradingTaxViewHelper.createTradingTaxInfo(
						this.getView(), true);
			}else {
				Object org =TradingTaxServiceHelper.getTaxOrg(this.getView());
				String orgName = "";
				// If the org is not a `DynamicObject`, the message shows an empty organization
				// name.
				if(org instanceof DynamicObject) {
					orgName = ((DynamicObject)org).getString("name");
				}
				String msg =  ResManager.loadKDString("组织【{0}】无生效的“引用实体配置”，请先维护后再使用“计税”功能。",
						"SM-W-600620", "bos-ext-scmc", orgName);
				this.getView().showMessage(msg);
			}
		}else {
			String msg = ResManager.loadKDString("{0}在“计税服务启用”应用中无可用的记录，请先维护并启用后再使用计税功能。", "SM-D-413211",
					"bos-ext-scmc",
					this.getView().getModel().getDataEntityType().getDisplayName().getLocaleValue());
			this.getView().showMessage(msg);
		}
		// Reached after success or after either message, so the base operation always runs.
		return super.invokeOperation();
	}
	/**
	 * 校验是否完整输入计税要素并提示
	 * @param taxCalcBill 计税单据
	 * @return 计税要素是否完整
	 */
	private boolean  checkCalcFactor(DynamicObject taxCalcBill) {
		// The language affects only which separator joins the missing factor names.
		boolean isCN = "zh_CN".equals(RequestContext.get().getLang().toString());
		// `item1` holds header factor keys, and `item2` holds entry factor keys written as
		// `entry.field`.
		Tuple<Set<String>, Set<String>> factors_mustInput = TradingTaxCalcHelper.getAllTaxCalcFactor(this.getView().getModel().getDataEntityType());
		// <计税要素，计税要素名称>
		Map<String,String> factors_name_map = new HashMap<String,String>();
		// 表头计税要素名称
		if(factors_mustInput.item1.size()>0) {
			factors_mustInput.item1.forEach(factor ->{
				String factors_name = TradingTaxServiceHelper.getPropFullName(factor,this.getView().getModel().getDataEntityType());
				factors_name_map.put(factor, factors_name);
		});}
		// 计税要素明细实体
		Map<String,String> taxEntryKeyRec = new HashMap<String,String>();
		// 明细计税要素名称
		if(factors_mustInput.item2.size()>0) {
		factors_mustInput.item2.forEach(factor ->{
			String factors_name = TradingTaxServiceHelper.getPropFullName(factor,this.getView().getModel().getDataEntityType());
			factors_name_map.put(factor, factors_name);
			// 明细实体
			String[] splits = factor.split("\\.");
			// 明细实体名称属性，方便取分录值
			if(splits.length > 1) {
				// Every dotted factor writes the same map key, so the last prefix wins; all entry
				// factors are read from that single entry.
				taxEntryKeyRec.put("taxEntryKey", splits[0]);
			}
		});}
		// 明细实体属性名
		String taxEntryKey = taxEntryKeyRec.get("taxEntryKey");
		// 缺少的计税要素名称
		Set<String> factors_names_mustInput = new HashSet<String>();
		if(factors_mustInput.item1.size()>0) {
		factors_mustInput.item1.forEach(factor ->{
			// A factor counts as missing only when it is null or an empty string, so a numeric
			// zero passes.
			if(null == taxCalcBill.get(factor) || ( taxCalcBill.get(factor) instanceof String && StringUtils.isEmpty(taxCalcBill.getString(factor)))){
				factors_names_mustInput.add(factors_name_map.get(factor));
			}
		});}
		// 存在明细要素
		if(StringUtils.isNotEmpty(taxEntryKey)&&factors_mustInput.item2.size()>0) {
			DynamicObjectCollection taxEntrys = taxCalcBill.getDynamicObjectCollection(taxEntryKey);
			// An `AtomicBoolean` is used because the lambda cannot assign a local variable; it
			// stops the row scan early once enough names are collected.
			AtomicBoolean isBreak = new AtomicBoolean(false);
			for (DynamicObject taxEntry:taxEntrys) {
				factors_mustInput.item2.forEach(factor->{
					String[] splits = factor.split("\\.");
					if(splits.length >1) {
						if(null == taxEntry.get(splits[1]) || ( taxEntry.get(splits[1]) instanceof String && StringUtils.isEmpty(taxEntry.getString(splits[1])))) {
							factors_names_mustInput.add(factors_name_map.get(factor));
							// Only the flag setting is guarded; once four distinct names are
							// collected, the current row finishes and then the loop breaks.
							if(factors_names_mustInput.size()>3)
							isBreak.set(true);
						}
					}
				});
				if(isBreak.get()) {
					break;
				}
			}
		}
		// 输出为空的要素名称
		if(factors_names_mustInput.size()>0) {
			String lackFactorNames = "";
			// Chinese sessions join names with a full-width comma, and other sessions use an ASCII
			// comma.
			if(isCN) {
				lackFactorNames = String.join("，",factors_names_mustInput);
			}else {
				lackFactorNames = String.join(",",factors_names_mustInput);
			}
			String msg =  ResManager.loadKDString("填写完整计税要素【{0}】的单据才能进行计税操作。",
					"SM-W-811553", "bos-ext-scmc", lackFactorNames);
			this.getView().showMessage(msg);
			// The caller skips tax calculation on false, because the prompt has already been
			// shown.
			return false;
		}
		return true;
}}
