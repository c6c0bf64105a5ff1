/*
 * Adds trading-tax tracing to a bill form when tracing is enabled for the bill's tax organisation;
 * otherwise it hides the tax panel and button and unlocks the tax fields. afterBindData opens the
 * tax-record form inside the tax tab, loads saved tax records into the page cache and stores the
 * configured factor field lists in the page cache. propertyChanged reads those lists and marks
 * single rows or every row for recalculation, then starts the helper's consumer. Row selection and
 * row deletion keep the "choose_rows" and "taxresult" cache entries in step with the grid and
 * refresh the embedded form. Save and submit pass the cached tax result through the operation
 * option, and later operations lock or unlock the embedded entry.
 */
package kd.bos.ext.scmc.taxc.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Audit;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.Submit;
import kd.bos.entity.operate.UnAudit;
import kd.bos.entity.operate.UnSubmit;
import kd.bos.ext.scmc.taxc.servicehelper.TradingTaxServiceHelper;
import kd.bos.ext.scmc.taxc.servicehelper.TradingTaxViewHelper;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.Modify;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Acts as a listener for both grid events on the bill's tax entry: select-row changes are wired in
 * initialize and row clicks in registerListener, and both look up the same entry key through
 * TradingTaxServiceHelper.
 */
public class BillTradingTaxHandlePlugin extends AbstractBillPlugIn implements SelectRowsEventListener,RowClickEventListener{

	private static final String TAX_TAB = "taxtab";// 交易税信息页签

	/**
	 * Key of the panel that afterBindData shows when tracing is on and hides when it is off.
	 */
	private static final String TAX_FLEXPANELAP = "flexpanelaptax";

	/**
	 * Key of the toolbar button that is shown or hidden together with the tax panel.
	 */
	private static final String TAX_BUTTON = "bar_tax";

	/**
	 * Action id of the close callback set on the embedded tax-record form.
	 */
	private static final String TAX_CLOSE_CALLBACK = "tax_close_callback";

	private static final Log log = LogFactory.getLog(BillTradingTaxHandlePlugin.class);

	//标记全部行
	private static final String ALL_LINE_FLAG = "999999999";
	private static final String LINE_SPLIT = ",";
	/**
	 * Escaped because String.split takes a regular expression; a bare "." would match every
	 * character and leave no parts to read.
	 */
	private static final String PROP_SPLIT = "\\.";

	private static final String IS_INCLUDE_TAX = "isincludetax";// 是否含税
	private static final String IS_TAX = "istax";// 是否纳税

	/**
	 * Null until the first propertyChanged call, which asks TradingTaxViewHelper once and keeps
	 * the answer for the rest of this plugin instance, so later field changes skip the check.
	 */
	private Boolean isEnableTracingTax;


	/**
	 * Comma-joined factor paths copied from the page cache on first use in propertyChanged; a null
	 * field is read again on the next change, while an empty string means the bill has no such
	 * factors.
	 */
	private String headCalcFactors_str;
	private String entryCalcFactors_str;
	private String headCalc_baseFactors_str;
	private String entryCalc_baseFactors_str;

	@Override
	public void initialize() {
		super.initialize();
		String taxEntryKey = TradingTaxServiceHelper.getTaxEntryKey(getModel().getDataEntityType().getName(), getView());
		if (StringUtils.isNotEmpty(taxEntryKey)) {
			log.info("initialize taxEntryKey:" + taxEntryKey);
			EntryGrid grid = getView().getControl(taxEntryKey);
			if(grid != null){
				grid.addSelectRowsListener(this);
			}
		}
	}

	@Override
	public void registerListener(EventObject e) {
		String taxEntryKey = TradingTaxServiceHelper.getTaxEntryKey(getModel().getDataEntityType().getName(), getView());
		if (StringUtils.isNotEmpty(taxEntryKey)) {
			log.info("initialize taxEntryKey:" + taxEntryKey);
			EntryGrid grid = getView().getControl(taxEntryKey);
			if(grid != null){
				grid.addRowClickListener(this);
			}
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		setIsTaxDefaultValue();
		setTaxFieldEnable();
	}

	@Override
	public void afterCopyData(EventObject e) {
		super.afterCopyData(e);
		setIsTaxDefaultValue();
		setTaxFieldEnable();
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate source = (FormOperate) args.getSource();
		String operateKey = source.getType();

		// 如果开启了留痕,则需要把页面缓存的算税结果通过操作参数传递出去
		if (TradingTaxServiceHelper.isEnableTracingTax(TradingTaxServiceHelper.getTaxOrg(getView()),
				getModel().getDataEntityType().getName(), getTracingTaxEntity()) && (source instanceof Submit || source instanceof Save)) {
			OperateOption option = source.getOption();
			// Passes the raw JSON string stored under "taxresult"; if nothing has been cached yet
			// the value passed is whatever the page cache returns for a missing key.
			option.setVariableValue("page_tracingtax_info", getPageCache().get("taxresult"));
			source.setOption(option);
		}

		switch (operateKey) {
		case "calctaxop":// 计税组织未维护纳税人类型时给出提示信息
			checkTaxOrgTaxpayerTypeNull();
			break;
		default:
			break;
		}
	}

	@Override
	public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
		super.beforeDeleteRow(e);
		if (TradingTaxServiceHelper.isEnableTracingTax(TradingTaxServiceHelper.getTaxOrg(getView()),
				getModel().getDataEntityType().getName(), getTracingTaxEntity())) {
			String taxEntryKey = TradingTaxServiceHelper.getTaxEntryKey(getModel().getDataEntityType().getName(), getView());
			if(e.getEntryProp().getName().equals(taxEntryKey)) {
				// 缓存删除的行，用于after清除缓存对应的页面缓存的算税结果
				DynamicObjectCollection taxEntry = getModel().getEntryEntity(taxEntryKey);
				int[] deleteRows = e.getRowIndexs();
				List<Long> deleteEntryIDs = new ArrayList<>();
				for (int row = 0; row < deleteRows.length; row++) {
					Long entryId = taxEntry.get(deleteRows[row]).getLong("id");
					// Rows whose id is not positive, such as rows not yet saved, have no cached
					// tax result and are skipped.
					if (entryId != null && entryId > 0) {
						deleteEntryIDs.add(entryId);
					}
				}

				// JSON handoff to afterDeleteRow, which reads and then removes this key.
				getPageCache().put("delete_entry_ids", SerializationUtils.toJsonString(deleteEntryIDs));
			}
		}
	}

	@Override
	public void afterDeleteRow(AfterDeleteRowEventArgs e) {
		super.afterDeleteRow(e);
		if (TradingTaxServiceHelper.isEnableTracingTax(TradingTaxServiceHelper.getTaxOrg(getView()),
				getModel().getDataEntityType().getName(), getTracingTaxEntity())) {
			String taxEntryKey = TradingTaxServiceHelper.getTaxEntryKey(getModel().getDataEntityType().getName(), getView());
			if(e.getEntryProp().getName().equals(taxEntryKey)) {
				String deleteEntryIDStrs = getPageCache().get("delete_entry_ids");
				if (StringUtils.isNotEmpty(deleteEntryIDStrs)) {
					List<Long> deleteEntryIDs = SerializationUtils.fromJsonString(deleteEntryIDStrs, List.class);
					boolean hasDeleteRow = false;
					String taxResult = getPageCache().get("taxresult");
					if (StringUtils.isNotEmpty(taxResult)) {
						Map<String, String> taxResultMap = SerializationUtils.fromJsonString(taxResult, Map.class);
						for (Long deleteEntryID : deleteEntryIDs) {
							// Cache keys are the string form of entry ids. For example, deleting
							// id 101 from {"101":…,"102":…} leaves {"102":…}, which is written
							// back; deleting it from {"101":…} leaves an empty map and the whole
							// cache is removed.
							taxResultMap.remove(String.valueOf(deleteEntryID));
							// Set for each id in the list, whether or not its key was present in
							// the map.
							hasDeleteRow = true;
						}
						if (hasDeleteRow) {
							if (taxResultMap.size() > 0) {
								String cacheTargetObjStr = SerializationUtils.toJsonString(taxResultMap);
								TradingTaxViewHelper.refreshAllTaxRecordCache(getView(), cacheTargetObjStr);
							} else {
								TradingTaxViewHelper.removeAllTaxRecordCache(getView());
							}
							getPageCache().remove("delete_entry_ids");

							EntryGrid entryGrid = getView().getControl(taxEntryKey);
							// Row indexes shift after a deletion, so the stored selection is
							// rebuilt from the grid's current selection instead of being patched.
							int[] selectrows = entryGrid.getSelectRows();
							if (selectrows == null || selectrows.length == 0) {
								getPageCache().remove("choose_rows");
							} else {
								List<Integer> newRows = Arrays.stream(selectrows).boxed().collect(Collectors.toList());
								getPageCache().put("choose_rows", SerializationUtils.toJsonString(newRows));
							}

							TradingTaxViewHelper.closeCallback(getView());
							TradingTaxViewHelper.invokeRefreshTax(getView());
						}
					}
				}
			}

		}
	}

	/**
	 * Keeps the base class answer on whether property changes arrive in batches; batches reach
	 * propertyChanged as several ChangeData items.
	 */
	public boolean isSupportBatchPropChanged() {
		return super.isSupportBatchPropChanged();
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		// 变更后才触发自动算税的方式
		if (isEnableTracingTax == null) {
			isEnableTracingTax = TradingTaxViewHelper.isEnableTracingTax(TradingTaxServiceHelper.getTaxOrg(getView()),
					getModel().getDataEntityType().getName(), getTracingTaxEntity(), this.getView());
		}

		if (isEnableTracingTax) {

			// When the helper's taxpayer-type check fails, no automatic calculation is triggered
			// for this change.
			if (!TradingTaxViewHelper.onlyCheckTaxOrgTaxpayerTypeNull(getView())) {
				return;
			}

			ChangeData[] changeData = e.getChangeSet();


			String taxEntryKey = TradingTaxServiceHelper.getTaxEntryKey(getModel().getDataEntityType().getName(), getView());
			String prop = e.getProperty().getName();

			// The lists are written by initAutoCalcTaxListenField in afterBindData, so they are
			// read lazily here on the first change after that.
			if(null == headCalcFactors_str) {
				headCalcFactors_str =  getPageCache().get("head_calc_factor_cachekey");
			}
			if(null == entryCalcFactors_str) {
				entryCalcFactors_str = getPageCache().get("entry_calc_factor_cachekey");
			}
			if(null == headCalc_baseFactors_str) {
				headCalc_baseFactors_str =  getPageCache().get("head_calc_basefactor_cachekey");
			}
			if(null == entryCalc_baseFactors_str) {
				entryCalc_baseFactors_str = getPageCache().get("entry_calc_basefactor_cachekey");
			}

			if(StringUtils.isNotEmpty(headCalcFactors_str)) {
				String[] headCalcFactors = headCalcFactors_str.split(",");
				for (String headCalcFactor : headCalcFactors) {
					// Prefix match on the head field key. A factor such as "org.country" matches a
					// change of "org", and only the first matching factor is acted on.
					if (headCalcFactor.startsWith(prop)) {
						// Head fields change as one value, so only the first ChangeData item is
						// read.
						Object oldValue = changeData[0].getOldValue();
						Object newValue = changeData[0].getNewValue();
						String[] dividePropertys = headCalcFactor.split(PROP_SPLIT);
						// For a dotted path whose old and new values are both objects, the nested
						// value from index 1 on is compared. If org changes but both orgs have the
						// same country pk, nothing is marked.
						if(dividePropertys.length > 1 && oldValue != null && oldValue instanceof DynamicObject && newValue != null && newValue instanceof DynamicObject){
							oldValue = getValue(dividePropertys, 1, (DynamicObject)oldValue);
							newValue = getValue(dividePropertys, 1, (DynamicObject)newValue);
							if(isRealChanged(oldValue,newValue)){
								// 设置所有行为待算状态
								TradingTaxViewHelper.setCalcTaxCodeLine(getView(), ALL_LINE_FLAG);
								TradingTaxViewHelper.startConsumer(getView(), getTracingTaxEntity());
							}
							// Leaves the loop even when no real change was found, so a later
							// matching factor is not checked.
							break;
						}
						// Plain values, or paths where either side is not a DynamicObject, always
						// mark every line.
						TradingTaxViewHelper.setCalcTaxCodeLine(getView(), ALL_LINE_FLAG);
						TradingTaxViewHelper.startConsumer(getView(), getTracingTaxEntity());
						break;
					}
				}
			}

			if(StringUtils.isNotEmpty(entryCalcFactors_str) && StringUtils.isNotEmpty(taxEntryKey)) {
				String[] entryCalcFactors = entryCalcFactors_str.split(",");
				for (String entryCalcFactor : entryCalcFactors) {
					// Entry factors carry the entry key as their first part, so the changed field
					// is matched as "<entryKey>.<prop>" and nested lookup starts at index 2.
					if (entryCalcFactor.startsWith(taxEntryKey+"."+prop)) {
						// In a batch change each affected row is marked separately with its own
						// row index.
						for (int i = 0; i < changeData.length; i++) {
							Object oldValue = changeData[i].getOldValue();
							Object newValue = changeData[i].getNewValue();
							int row = changeData[i].getRowIndex();
							String[] dividePropertys = entryCalcFactor.split(PROP_SPLIT);
							if(dividePropertys.length > 2 && oldValue != null && oldValue instanceof DynamicObject && newValue != null && newValue instanceof DynamicObject){
								oldValue = getValue(dividePropertys, 2, (DynamicObject)oldValue);
								newValue = getValue(dividePropertys, 2, (DynamicObject)newValue);
								if(isRealChanged(oldValue,newValue)){
									TradingTaxViewHelper.setCalcTaxCodeLine(getView(), String.valueOf(row));
									TradingTaxViewHelper.startConsumer(getView(), getTracingTaxEntity());
								}
							}else{
								TradingTaxViewHelper.setCalcTaxCodeLine(getView(), String.valueOf(row));
								TradingTaxViewHelper.startConsumer(getView(), getTracingTaxEntity());
							}

						}

						break;
					}
				}
			}

			// Same matching as the head code factors, but it marks lines for tax amount
			// recalculation with setCalcTaxAmountLine.
			if(StringUtils.isNotEmpty(headCalc_baseFactors_str)) {
				String[] headCalc_baseFactors = headCalc_baseFactors_str.split(",");
				for (String headCalc_baseFactor : headCalc_baseFactors) {
					if (headCalc_baseFactor.startsWith(prop)) {
						Object oldValue = changeData[0].getOldValue();
						Object newValue = changeData[0].getNewValue();
						String[] dividePropertys = headCalc_baseFactor.split(PROP_SPLIT);
						if(dividePropertys.length > 1 && oldValue != null && oldValue instanceof DynamicObject && newValue != null && newValue instanceof DynamicObject){
							oldValue = getValue(dividePropertys, 1, (DynamicObject)oldValue);
							newValue = getValue(dividePropertys, 1, (DynamicObject)newValue);
							if(isRealChanged(oldValue,newValue)){
								// 设置所有行为待算状态
								TradingTaxViewHelper.setCalcTaxAmountLine(getView(), ALL_LINE_FLAG);
								TradingTaxViewHelper.startConsumer(getView(), getTracingTaxEntity());
							}
							break;
						}
						TradingTaxViewHelper.setCalcTaxAmountLine(getView(), ALL_LINE_FLAG);
						TradingTaxViewHelper.startConsumer(getView(), getTracingTaxEntity());
						break;
					}
				}
			}

			// Row-level counterpart for base factors; path parts start at index 2 as with the
			// entry code factors.
			if(StringUtils.isNotEmpty(entryCalc_baseFactors_str) && StringUtils.isNotEmpty(taxEntryKey)) {
				String[] entryCalc_baseFactors = entryCalc_baseFactors_str.split(",");
				for (String entryCalc_baseFactor : entryCalc_baseFactors) {
					if (entryCalc_baseFactor.startsWith(taxEntryKey+"."+prop)) {
						for (int i = 0; i < changeData.length; i++) {
							Object oldValue = changeData[i].getOldValue();
							Object newValue = changeData[i].getNewValue();
							int row = changeData[i].getRowIndex();
							String[] dividePropertys = entryCalc_baseFactor.split(PROP_SPLIT);
							if(dividePropertys.length > 2 && oldValue != null && oldValue instanceof DynamicObject && newValue != null && newValue instanceof DynamicObject){
								oldValue = getValue(dividePropertys, 2, (DynamicObject)oldValue);
								newValue = getValue(dividePropertys, 2, (DynamicObject)newValue);
								if(isRealChanged(oldValue,newValue)){
									TradingTaxViewHelper.setCalcTaxAmountLine(getView(), String.valueOf(row));
									TradingTaxViewHelper.startConsumer(getView(), getTracingTaxEntity());
								}
							}else{
								TradingTaxViewHelper.setCalcTaxAmountLine(getView(), String.valueOf(row));
								TradingTaxViewHelper.startConsumer(getView(), getTracingTaxEntity());
							}
						}
						break;
					}
				}
			}

		}
	}

	@Override
	public void afterBindData(EventObject e) {
		IFormView view = this.getView();
		if (TradingTaxServiceHelper.isEnableTracingTax(TradingTaxServiceHelper.getTaxOrg(view),
				getModel().getDataEntityType().getName(), getTracingTaxEntity())) {
			log.info("isEnableTracingTax:true");
			view.setVisible(true, new String[] { TAX_FLEXPANELAP });
			view.setVisible(true, new String[] { TAX_BUTTON });
			// The tracing entity form is shown inside the tax tab at full size with the same
			// status as the bill.
			BillShowParameter parameter = new BillShowParameter();
			parameter.setFormId(getTracingTaxEntity());
			parameter.getOpenStyle().setShowType(ShowType.InContainer);
			StyleCss style = new StyleCss();
			style.setWidth("100%");
			style.setHeight("100%");
			parameter.getOpenStyle().setTargetKey(TAX_TAB);
			parameter.getOpenStyle().setInlineStyleCss(style);
			parameter.setStatus(view.getFormShowParameter().getStatus());
			
			if(getModel().getDataEntityType() instanceof BillEntityType){
				String billstatusField = ((BillEntityType)getModel().getDataEntityType()).getBillStatus();
				// The embedded form is marked not editable once the bill status is anything other
				// than "A", or when the bill is opened for viewing.
				if(getModel().getValue(billstatusField) != null
						&&(!"A".equals(getModel().getValue(billstatusField))
								||OperationStatus.VIEW.equals(view.getFormShowParameter().getStatus()))){
					parameter.setCustomParam("isedit", "false");
				}
			}



			parameter.setHasRight(true);
			parameter.setCustomParam("source", "billopen");
			// The page id comes from the helper so that later calls to view.getView(getTaxPageID)
			// can find this embedded form.
			parameter.setPageId(TradingTaxViewHelper.getTaxPageID(view));
			parameter.setCustomParam("parentid", 0l);

			parameter.setCloseCallBack(new CloseCallBack(getCloseCallbackPlugin(), TAX_CLOSE_CALLBACK));
			// The bill is new and not yet in the database, so there are no stored tax records to
			// load.
			if (!dbExists() && OperationStatus.ADDNEW.equals(this.getView().getFormShowParameter().getStatus())) {
				
				String isBOTP = (String) view.getFormShowParameter().getCustomParam("botptag_of_datasource");
				Boolean isCopy = (Boolean) view.getFormShowParameter().getCustomParam("iscopy");
				// A push-down (botp tag "true") or a copy builds tax info from the bill's data; a
				// plain new bill just has its tax cache cleared.
				if ("true".equals(isBOTP) || (isCopy != null && isCopy)) {// 复制和下推执行同样操作
					TradingTaxViewHelper.createTradingTaxInfo(view,isNeedRefresh(view));
					getPageCache().put("isrefresh", "true");
				} else {// 默认数据，清除算税缓存即可
					TradingTaxViewHelper.removeAllTaxRecordCache(this.getView());

                    // isNeedRefresh is true only when the embedded form is already open, so a
                    // first bind does not refresh a form that does not exist yet.
                    if(isNeedRefresh(view))
                    	TradingTaxViewHelper.invokeRefreshTax(view);

				}

			} else {
				// For an existing bill with no stored tax records, a change bill still in status
				// "A" gets its tax info built here without a refresh.
				if (!initTradingTaxCache() && TradingTaxServiceHelper.isChangeBill(getModel().getDataEntityType().getName())
						&& this.isSaveStatus()) {
					TradingTaxViewHelper.createTradingTaxInfo(this.getView(),false);
					getPageCache().put("isrefresh", "true");
				}

				if(isNeedRefresh(view))
                    TradingTaxViewHelper.invokeRefreshTax(view);
			}

			IFormView taxView = view.getView(TradingTaxViewHelper.getTaxPageID(view));
			// Opens the embedded form only when it is not already open, so repeated binds do not
			// add a second copy.
			if (taxView == null) {
				view.showForm(parameter);
			}

			// Runs after the form is set up so that propertyChanged can find the factor lists in
			// the page cache.
			initAutoCalcTaxListenField();

		} else {
			view.setVisible(false, new String[] { TAX_FLEXPANELAP, TAX_BUTTON });
		}
		setTaxFieldEnable();
	}


	@Override
	public void selectRowsChange(SelectRowsEvent evt) {

		if (TradingTaxServiceHelper.isEnableTracingTax(TradingTaxServiceHelper.getTaxOrg(getView()),
				getModel().getDataEntityType().getName(), getTracingTaxEntity())) {
			List<Integer> newRows = evt.getNewRows();
			if (newRows == null || newRows.size() == 0) {
				//没选中行
				if (getPageCache().get("choose_rows") != null) {
					getPageCache().remove("choose_rows");
					TradingTaxViewHelper.closeCallback(getView());
					TradingTaxViewHelper.invokeRefreshTax(getView());
				}
			} else {
				String rowCache = SerializationUtils.toJsonString(newRows);
				if (!rowCache.equals(getPageCache().get("choose_rows"))) {
					getPageCache().put("choose_rows", SerializationUtils.toJsonString(newRows));
					TradingTaxViewHelper.closeCallback(getView());
					TradingTaxViewHelper.invokeRefreshTax(getView());
				}
			}

		}
	}

	@Override
	public void entryRowClick(RowClickEvent evt) {

		if (TradingTaxServiceHelper.isEnableTracingTax(TradingTaxServiceHelper.getTaxOrg(getView()),
				getModel().getDataEntityType().getName(), getTracingTaxEntity())) {
			String taxEntryKey = TradingTaxServiceHelper.getTaxEntryKey(getModel().getDataEntityType().getName(), getView());
			if(StringUtils.isNotEmpty(taxEntryKey)) {
				EntryGrid entryGrid = getView().getControl(taxEntryKey);
				int[] newRows = entryGrid.getSelectRows();
				if (newRows == null || newRows.length == 0) {
					//没选中行
					if (getPageCache().get("choose_rows") != null) {
						getPageCache().remove("choose_rows");
						TradingTaxViewHelper.closeCallback(getView());
						TradingTaxViewHelper.invokeRefreshTax(getView());
					}
				} else {
					String rowCache = SerializationUtils.toJsonString(newRows);
					if (!rowCache.equals(getPageCache().get("choose_rows"))) {
						getPageCache().put("choose_rows", SerializationUtils.toJsonString(newRows));
						TradingTaxViewHelper.closeCallback(getView());
						TradingTaxViewHelper.invokeRefreshTax(getView());
					}
				}
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {

		super.afterDoOperation(afterDoOperationEventArgs);
		FormOperate source = (FormOperate) afterDoOperationEventArgs.getSource();
		if (TradingTaxServiceHelper.isEnableTracingTax(TradingTaxServiceHelper.getTaxOrg(getView()),
				getModel().getDataEntityType().getName(), getTracingTaxEntity())) {
			/**
			 * <提交操作>
			 */
			if (source instanceof Submit) {
				if (afterDoOperationEventArgs.getOperationResult() != null
						&& afterDoOperationEventArgs.getOperationResult().isSuccess()) {
					IFormView taxView = getView().getView(TradingTaxViewHelper.getTaxPageID(getView()));
					if (taxView != null) {
						taxView.setEnable(false, new String[] { "tradingtaxrentry" });
						// Sends the embedded view's enable change to the client.
						getView().sendFormAction(taxView);
					}

					if (source instanceof Submit) {
						// 触发留痕数据更新，更新最新的留痕id与审核状态
						this.initTradingTaxCache();
					}

				}

			}
			/**
			 * <审核操作>
			 */
			else if (source instanceof Audit) {
				if (afterDoOperationEventArgs.getOperationResult() != null
						&& afterDoOperationEventArgs.getOperationResult().isSuccess()) {

					IFormView taxView = getView().getView(TradingTaxViewHelper.getTaxPageID(getView()));
					if (taxView != null) {
						taxView.setEnable(false, new String[] { "tradingtaxrentry" });
						getView().sendFormAction(taxView);
					}
				}

			}
			/**
			 * <反审核、撤销提交、修改操作>
			 */
			else if (source instanceof UnAudit || source instanceof UnSubmit || source instanceof Modify) {
				if (afterDoOperationEventArgs.getOperationResult() != null
						&& afterDoOperationEventArgs.getOperationResult().isSuccess()) {
					IFormView taxView = getView().getView(TradingTaxViewHelper.getTaxPageID(getView()));
					if (taxView != null) {
						taxView.setEnable(true, new String[] { "tradingtaxrentry" });
						getView().sendFormAction(taxView);
					}
				}
			}
			/**
			 * <保存>
			 */
			else if (source instanceof Save) {
				if (afterDoOperationEventArgs.getOperationResult() != null
						&& afterDoOperationEventArgs.getOperationResult().isSuccess()) {
					this.initTradingTaxCache();
				}
			}

		}
	}

	/**
	 * Form id of the tracing entity; it serves as the embedded form id, the key for the enable
	 * checks and the default that initTradingTaxCache requires.
	 */
	protected String getTracingTaxEntity() {
		return "msbd_tradingtaxrecord";
	}

	private boolean dbExists() {
		// A null or zero id means an unsaved bill, and no query is made.
		if (getModel().getValue("id") != null && !Long.valueOf(0).equals(getModel().getValue("id"))) {
			return QueryServiceHelper.exists(getModel().getDataEntityType().getName(), getModel().getValue("id"));
		} else {
			return false;
		}
	}

	protected String getCloseCallbackPlugin() {
		// A plugin name placed in the page cache under "close_callback_plugin" takes over the
		// close callback; otherwise it goes to this plugin.
		if (StringUtils.isNotEmpty(getPageCache().get("close_callback_plugin"))) {
			return getPageCache().get("close_callback_plugin");
		} else {
			return getPluginName();
		}
	}


	/**
	 * Loads the tax records pointed to by this bill's id and writes them to the tax cache; if
	 * there are none it clears the cache. It always sets "isrefresh" and returns whether records
	 * were found.
	 */
	private boolean initTradingTaxCache() {
		DynamicObject[] tradingTaxRecords = null;
		DynamicObject[] pointers = null;
		if (getModel().getValue("id") != null && !Long.valueOf(0).equals(getModel().getValue("id"))) {

			// 查询交易留痕的主体信息
			MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("msbd_tradingtaxrecord");
			// Records are read only for the default tracing entity; any other value from
			// getTracingTaxEntity leaves both arrays null, so the cache is cleared and false is
			// returned.
			if ("msbd_tradingtaxrecord".equals(getTracingTaxEntity())) {// 默认配置交易算税留痕
				pointers = TradingTaxServiceHelper.getTradingTaxPointer(getModel().getDataEntityType().getName(),
						Collections.singleton(getModel().getValue("id")), null);
				if (pointers != null && pointers.length > 0) {
					// A set is used so that pointer rows sharing one record id load that record
					// only once.
					Set<Object> pointerIDs = new HashSet<>();
					for (DynamicObject pointer : pointers) {
						pointerIDs.add(pointer.getLong("pointer"));
					}
					tradingTaxRecords = BusinessDataServiceHelper.load(pointerIDs.toArray(), mainEntityType);

				}

			}
		}
		boolean hasTradingTax;
		if (tradingTaxRecords == null || tradingTaxRecords.length <= 0 || pointers == null || pointers.length <= 0) {
			TradingTaxViewHelper.removeAllTaxRecordCache(this.getView());
			hasTradingTax = false;
		} else {
			String cacheTargetObjStr = TradingTaxServiceHelper.generateTradingTaxCache(tradingTaxRecords, pointers);
			TradingTaxViewHelper.refreshAllTaxRecordCache(this.getView(), cacheTargetObjStr);
			hasTradingTax = true;
		}
		getPageCache().put("isrefresh", "true");// 标记需要刷新算税

		return hasTradingTax;
	}

	// 开启留痕后禁用税相关字段，否则启用
	private void setTaxFieldEnable() {
		// Tracing on locks the head tax flags and the entry price, amount, tax and tax-rate
		// fields; tracing off unlocks the same keys, so both branches must list the same fields.
		IFormView view = this.getView();
		IDataModel model = this.getModel();
		String entityKey = model.getDataEntityType().getName();

		if (TradingTaxServiceHelper.isEnableTracingTax(TradingTaxServiceHelper.getTaxOrg(view), entityKey,
				this.getTracingTaxEntity())) {
			view.setEnable(false, new String[] { IS_TAX, IS_INCLUDE_TAX });
			view.setEnable(false, -1,
					new String[] { "priceandtax", "amountandtax", "taxamount", "e_taxunitprice", "taxrateid", "e_tax","e_recamount" });
		} else {
			view.setEnable(true, new String[] { IS_TAX, IS_INCLUDE_TAX });
			view.setEnable(true, -1, new String[] { "priceandtax", "amountandtax", "taxamount", "e_taxunitprice",
					"taxrateid", "e_tax","e_recamount" });
		}
	}

	/**
	 * With tracing on, clears istax and isincludetax on new or copied bills, touching only the
	 * fields that exist on this bill's form.
	 */
	private void setIsTaxDefaultValue() {
		IFormView view = this.getView();
		IDataModel model = this.getModel();
		String entityKey = model.getDataEntityType().getName();

		if (TradingTaxServiceHelper.isEnableTracingTax(TradingTaxServiceHelper.getTaxOrg(view), entityKey,
				this.getTracingTaxEntity())) {
			if (this.getView().getControl(IS_TAX) != null) {// 不同单据纳税可能有不一样
				model.setValue(IS_TAX, false);
				view.updateView(IS_TAX);
			}
			if (this.getView().getControl(IS_INCLUDE_TAX) != null) {// 不同单据含税可能有不一样
				model.setValue(IS_INCLUDE_TAX, false);
				view.updateView(IS_INCLUDE_TAX);
			}
		}
	}


	//初始化自动算税触发字段
	private void initAutoCalcTaxListenField() {
		// 算税因子未重载时，才从接入配置中读取触发字段
		if(!TradingTaxViewHelper.taxFactorHasOverloaded(getView())){
			// Code factors come from the element entries of "billTaxService" configs and base
			// factors from the base entries of "billTaxLineService" configs. Entry-sourced fields
			// are kept only if they start with that config's tax entry key, which matches the
			// prefix test in propertyChanged.
			List<String> head_calc_factors = new ArrayList<>();
			List<String> entry_calc_factors = new ArrayList<>();

			List<String> head_calc_basefactors = new ArrayList<>();
			List<String> entry_calc_basefactors = new ArrayList<>();

			// Reads the bill interface configs for this bill's entity, loading the service name,
			// entry key and the two factor sub-entries.
			DynamicObject[] bastax_bill_interfaces = TradingTaxServiceHelper
					.getBastax_bill_interface("servicename,taxbillentrykeykey,orgkey,countrykey,datekey,"
							+ "element_entryentity.element_filed_value, element_entryentity.element_source, "
							+ "base_entryentity.base_filed_value,base_entryentity.base_source", getModel().getDataEntityType().getName(), "", "");
			if (bastax_bill_interfaces != null && bastax_bill_interfaces.length > 0) {
				for(DynamicObject bastax_bill_interface : bastax_bill_interfaces) {
					String taxEntryKey = bastax_bill_interface.getString("taxbillentrykeykey");
					String servicename = bastax_bill_interface.getString("servicename");
					DynamicObjectCollection entrys = bastax_bill_interface.getDynamicObjectCollection("element_entryentity");
					DynamicObjectCollection baseEntrys = bastax_bill_interface.getDynamicObjectCollection("base_entryentity");
					if("billTaxService".equals(servicename)) {
						for(DynamicObject entry : entrys) {
							String element_filed = entry.getString("element_filed_value");
							String element_source = entry.getString("element_source");
							if("head".equals(element_source)) {
								head_calc_factors.add(element_filed);
							} else if("entry".equals(element_source)) {
								if (element_filed.startsWith(taxEntryKey)) {
									entry_calc_factors.add(element_filed);
								}
							}
						}
					} else if("billTaxLineService".equals(servicename)) {
						for(DynamicObject baseEntry : baseEntrys) {
							String base_filed = baseEntry.getString("base_filed_value");
							String base_source = baseEntry.getString("base_source");
							if("head".equals(base_source)) {
								head_calc_basefactors.add(base_filed);
							} else if("entry".equals(base_source)) {
								if(base_filed.startsWith(taxEntryKey)) {
									entry_calc_basefactors.add(base_filed);
								}
							}
						}
					}
				}

			}

			// Joined with commas to match the split(",") in propertyChanged. An empty list is
			// stored as an empty string, so propertyChanged keeps a non-null empty value and does
			// not read the cache again.
			if(head_calc_factors.size() > 0) {
				getPageCache().put("head_calc_factor_cachekey", String.join(",", head_calc_factors));
			} else {
				getPageCache().put("head_calc_factor_cachekey", "");
			}
			if(entry_calc_factors.size() > 0) {
				getPageCache().put("entry_calc_factor_cachekey", String.join(",", entry_calc_factors));
			} else {
				getPageCache().put("entry_calc_factor_cachekey", "");
			}
			if(head_calc_basefactors.size() > 0) {
				getPageCache().put("head_calc_basefactor_cachekey", String.join(",", head_calc_basefactors));
			} else {
				getPageCache().put("head_calc_basefactor_cachekey", "");
			}
			if(entry_calc_basefactors.size() > 0) {
				getPageCache().put("entry_calc_basefactor_cachekey", String.join(",", entry_calc_basefactors));
			} else {
				getPageCache().put("entry_calc_basefactor_cachekey", "");
			}
		}

	}

	//拆分字段获取值
	private Object getValue(String[] dividePropertys,int startIndex,DynamicObject source) {
		// Follows a dotted path from startIndex. For ["material","group","number"] with startIndex
		// 1 on a material, it steps into "group" and then returns its "number"; when the last
		// value is a DynamicObject its primary key is returned. An index past the end, or any
		// exception along the way such as a missing property, gives null.
		if(startIndex < dividePropertys.length ){
			try{
				if(startIndex == dividePropertys.length -1){
					if(source.get(dividePropertys[startIndex]) instanceof DynamicObject){
						return ((DynamicObject)source.get(dividePropertys[startIndex])).getPkValue();
					}else{
						return source.get(dividePropertys[startIndex]);
					}
				}else{
					source = source.getDynamicObject(dividePropertys[startIndex]);
					startIndex++;
					return getValue( dividePropertys, startIndex, source);
				}
			}catch(Exception e){
				return null;
			}
		}
		return null;
	}

	//判断值是否发生变化
	private boolean isRealChanged(Object oldObject,Object newObject){
		if(oldObject == null && newObject == null){
			return true;
		}else if(oldObject == null){
			return true;
		}else if(newObject == null){
			return true;
		}else{
			if(oldObject instanceof BigDecimal){
				if(newObject instanceof BigDecimal){
					// BigDecimals are compared with compareTo, so 1.0 and 1.00 count as equal; a
					// String new value is parsed first, and any other new type returns false.
					if(((BigDecimal)oldObject).compareTo((BigDecimal)newObject) !=0){
						return true;
					}else{
						return false;
					}
				}else if(newObject instanceof String){
					if(((BigDecimal)oldObject).compareTo(new BigDecimal(newObject.toString())) !=0){
						return true;
					}else{
						return false;
					}
				}
			}else if(oldObject.getClass().isAssignableFrom(newObject.getClass())){
				if(newObject instanceof DynamicObject){
					if(!((DynamicObject) newObject).getPkValue().equals(((DynamicObject) oldObject).getPkValue())){
						return true;
					}else{
						return false;
					}
				}else if(newObject instanceof OrmLocaleValue){
					if(!((OrmLocaleValue)oldObject).getLocaleValue().equals(((OrmLocaleValue)newObject).getLocaleValue())){
						return true;
					}else{
						return false;
					}

				}else{
					return !oldObject.equals(newObject);
				}
			}
		}
		return false;
	}

	// 计税组织未维护纳税人类型时给出提示
	private void checkTaxOrgTaxpayerTypeNull() {
		// The tax org may come back as an id or as an object; any other type leaves orgId null,
		// and the check stops after logging.
		IFormView view = getView();
		Object taxOrg = TradingTaxServiceHelper.getTaxOrg(view);
		Long orgId = null;
		if (taxOrg instanceof Long) {
			orgId = (Long) taxOrg;
		}
		if (taxOrg instanceof DynamicObject) {
			orgId = ((DynamicObject) taxOrg).getLong("id");
		}
		if (orgId == null) {
			log.info("未找到计税组织");
			return;
		}

		// Clears the helper's cached taxpayer-type result for this org before checking again.
		getPageCache().remove(TradingTaxViewHelper.getTaxpayerTypeResultKey(orgId));

		Map<Long, DynamicObject> companyByTaxOrgIds = TradingTaxServiceHelper
				.getCompanyByTaxOrgIds(Collections.singleton(orgId));
		if (companyByTaxOrgIds.containsKey(orgId) && companyByTaxOrgIds.get(orgId) != null) {
			DynamicObject company = companyByTaxOrgIds.get(orgId);
			String taxpayerType = company.getString("taxpayertype");
			String name = company.getString("name");
			// Shows a message only when the org's company has an empty taxpayer type; a missing
			// company is only logged.
			if (StringUtils.isEmpty(taxpayerType)) {
				String msg = ResManager.loadKDString("核算组织{0}的纳税人类型为空，请先维护。", "SM-W-481240", "bos-ext-scmc",
						new Object[] { name });
				view.showMessage(msg);
			}
		} else {
			log.info("未找到计税组织 {} 对应的核算主体", orgId);
		}
	}

	private boolean isSaveStatus() {
		// True only while "billstatus" is "A"; afterBindData uses it to limit building tax info
		// for change bills.
		return "A".equals(getModel().getValue("billstatus"));
	}

    private boolean isNeedRefresh(IFormView view){
    	// True when the embedded tax form is already open, which is when a refresh has something
    	// to act on.
    	IFormView taxView = view.getView(TradingTaxViewHelper.getTaxPageID(view));
    	boolean isrefresh = false;
    	if (taxView != null) {
    		isrefresh = true;
		}

    	return isrefresh;
	}

}
