/*
 * Shows the tax records that a parent business bill keeps in its page cache, in a child bill view
 * opened with source "billopen". On open, afterBindData sets up the view and starts the progress
 * bar, and registerListener makes each progress tick call onProgress. onProgress waits for the
 * parent's refresh flags, then rebuilds the "tradingtaxrentry" grid from the parent's "taxresult"
 * JSON map and stops the bar. propertyChanged writes user edits back into that map. Both paths end
 * in callBack, which can fire the close callback on the parent page when the parent cache asks for
 * it.
 */
package kd.bos.ext.scmc.taxc.formplugin;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.DataEntityDeserializerOption;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.DataEntitySerializerOption;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.scmc.taxc.RefConfigFieldInfo;
import kd.bos.ext.scmc.taxc.TaxcRecordBinder;
import kd.bos.ext.scmc.taxc.TradingTaxRecordConstant;
import kd.bos.ext.scmc.taxc.servicehelper.RefConfigHelper;
import kd.bos.ext.scmc.taxc.servicehelper.TradingTaxServiceHelper;
import kd.bos.ext.scmc.taxc.servicehelper.TradingTaxViewHelper;
import kd.bos.form.CloseCallBack;
import kd.bos.form.CloseCallBackWraper;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.StringUtils;

public class TradingTaxRecordFormPlugin extends AbstractBillPlugIn implements ProgresssListener {

	private static final Log log = LogFactory.getLog(TradingTaxRecordFormPlugin.class);

	@Override
	public void afterBindData(EventObject e) {
		// All setup happens only when the view was opened with source "billopen". In any other
		// case the form keeps its default layout and no progress bar is started.
		if ("billopen".equals(this.getView().getFormShowParameter().getCustomParam("source"))) {
			log.info("taxc record billopen");
			this.getView().setVisible(false, "fs_baseinfo", "titlepanel", "advcontoolbarap");
			startProgress();
			if (StringUtils.isNotEmpty(this.getView().getFormShowParameter().getParentPageId())) {
				IFormView parentView = this.getView()
						.getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
				IDataModel parentDataModel = parentView.getModel();
				// Only the exact string "false" locks the whole entry. Any other value, or none,
				// leaves it editable except for the compare fields, which stay read-only.
				if ("false".equals(getView().getFormShowParameter().getCustomParam("isedit"))) {
					getView().setEnable(false, "tradingtaxrentry");
				}else {
					getView().setEnable(true, "tradingtaxrentry");
					getView().setEnable(false, TradingTaxRecordConstant.COMPARE_PROPS);
					getView().setEnable(false, TradingTaxRecordConstant.COMPARE_BIGDECIMAL_PROPS);
					String appid = parentDataModel.getDataEntityType().getAppId();
					// Receivable and payable parent bills ("ar"/"ap") may also edit the "tax"
					// field.
					if("ar".equals(appid) || "ap".equals(appid)){
						getView().setEnable(true, "tax");
					}
				}
				Object org = TradingTaxServiceHelper.getTaxOrg(parentView);
				if (org != null) {
					Set<Long> orgIds = new HashSet<>();
					// The tax org may arrive as a bare id or as a loaded org object. Any other
					// type gives a null id, and the config lookup then uses that null key.
					Long orgId = org instanceof Long ? (Long) org
							: org instanceof DynamicObject ? ((DynamicObject) org).getLong("id") : null;
					orgIds.add(orgId);
					// The reference config is looked up by org, this entity's name and the parent
					// entity's name. Each config entry that is marked not visible hides its field
					// in this view.
					Map<Long, RefConfigFieldInfo> refConfigInfoMap = RefConfigHelper.batchGetRefConfigInfo(orgIds,
							getModel().getDataEntityType().getName(), parentDataModel.getDataEntityType().getName());
					RefConfigFieldInfo current = refConfigInfoMap.get(orgId);
					if (current != null) {
						List<RefConfigFieldInfo.RefConfigFieldEntry> entries = current.getRefConfigFieldEntries();
						if (entries != null && entries.size() > 0) {
							List<String> noVisibleFields = new ArrayList<>();
							for (RefConfigFieldInfo.RefConfigFieldEntry entry : entries) {
								if (!entry.isVisible()) {
									noVisibleFields.add(entry.getField());
								}
							}
							if (noVisibleFields.size() > 0) {
								this.getView().setVisible(false, noVisibleFields.toArray(new String[noVisibleFields.size()]));
							}
						}
					}
				}
			}
		}
	}

	@Override
	public void registerListener(EventObject e) {
		// The listener is added only in billopen mode, so onProgress runs only for views that
		// afterBindData set up.
		if ("billopen".equals(this.getView().getFormShowParameter().getCustomParam("source"))) {
			ProgressBar progressBar = this.getProgressBar();
			if (progressBar != null) {
				progressBar.addProgressListener(this);
			}
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate op = (AbstractOperate) args.getSource();
		String operateKey = op.getOperateKey();
		// Lets an operation restart polling, so a recalculation that finished after the bar
		// stopped can still be shown.
		if ("startprogress".equals(operateKey)) {
			startProgress();
		}
	}

	@Override
	public void onProgress(ProgressEvent progressEvent) {
		if (StringUtils.isNotEmpty(this.getView().getFormShowParameter().getParentPageId())) {
			IFormView parentView = this.getView()
					.getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
			String taxResult = parentView.getPageCache().get("taxresult");
			if (TradingTaxViewHelper.isNeedRefresh(parentView.getPageCache())
					|| TradingTaxViewHelper.isNeedThreadRefresh(parentView.getPageCache())) {
				log.info("taxc record start refresh");
				// Clearing "isrefresh" consumes the request. The failure paths put it back as
				// "true" so a partly written cache is read again on a later tick.
				parentView.getPageCache().remove("isrefresh");
				if (StringUtils.isNotEmpty(taxResult)) {
					MainEntityType mainEntityType = this.getModel().getDataEntityType();
					Map<String, String> taxResultMap;
					try {
						// "taxresult" maps a parent entry id, as a string, to one serialized tax
						// record of this entity type.
						taxResultMap = SerializationUtils.fromJsonString(taxResult, Map.class);
					} catch (Exception e) {
						log.error("taxResult cache is waiting");
						parentView.getPageCache().put("isrefresh", "true");
						return;
					}
					DynamicObject currency = null;
					// "choose_rows" holds zero-based row indexes of the parent entry. An empty or
					// missing list selects every row. For example, [0,2] with three parent rows
					// loads rows 0 and 2 and skips row 1.
					String chooseRowsStr = parentView.getPageCache().get("choose_rows");
					BitSet bitSet = new BitSet();
					if (StringUtils.isNotEmpty(chooseRowsStr)) {
						List<Integer> chooseRows = SerializationUtils.fromJsonString(chooseRowsStr, List.class);
						if (chooseRows != null && chooseRows.size() > 0) {
							chooseRows.forEach(index -> bitSet.set(index));
						}
					}

					List<TaxcRecordBinder> taxRecordBinderList = new ArrayList<>();
					String taxEntryKey = parentView.getPageCache().get("taxentrykey");
					try {
						if (StringUtils.isNotEmpty(taxEntryKey)) {
							DynamicObjectCollection entryColl = parentView.getModel().getEntryEntity(taxEntryKey);
							// The parent's entry key comes from the cache, so any entry of the
							// parent can drive this view.
							for (int seq = 0; seq < entryColl.size(); seq++) {
								DynamicObject entry = entryColl.get(seq);
								Long entryId = entry.getLong("id");
								if (bitSet.isEmpty() || (!bitSet.isEmpty() && bitSet.get(seq))) {
									// Rows with no id or a non-positive id have no key in the
									// result map and are skipped.
									if (entryId != null && entryId > 0) {
										String taxRecordStr = taxResultMap.get(String.valueOf(entryId));
										if (StringUtils.isNotEmpty(taxRecordStr)) {
											DataEntityDeserializerOption option = new DataEntityDeserializerOption();
											option.setIncludeDataEntityState(false);
											DynamicObject taxRecord = (DynamicObject) DataEntitySerializer
													.deSerializerFromString(taxRecordStr, mainEntityType, option);
											// Each record overwrites currency, so the header gets
											// the currency of the last record loaded.
											currency = taxRecord
													.getDynamicObject("currency");
											DynamicObjectCollection entryTaxRecordColl = taxRecord
													.getDynamicObjectCollection(
															"tradingtaxrentry");
											for (DynamicObject entryTaxRecord : entryTaxRecordColl) {
												// The binder keeps the parent entry id and a
												// one-based sequence. In the example above, rows 0
												// and 2 become sequences 1 and 3.
												taxRecordBinderList.add(new TaxcRecordBinder(entryTaxRecord, entryId,
														seq + 1));
											}
										}
									}
								}
							}
						}
					} catch (Exception e) {
						log.error("taxRecord cache is waiting");
						parentView.getPageCache().put("isrefresh", "true");
						return;
					}
					if (taxRecordBinderList.size() > 0) {
						List<String> binderFields = new ArrayList<>();
						// Only fields of "tradingtaxrentry" that have a non-empty alias are
						// copied. propertyChanged builds the same list, so both directions copy
						// the same columns.
						mainEntityType.getAllFields().forEach((k, field) -> {
							if ("tradingtaxrentry".equals(field.getParent().getName())
									&& StringUtils.isNotEmpty(field.getAlias())) {
								binderFields.add(field.getName());
							}
						});

						// The grid is cleared and rebuilt in binder order. Rows of one parent
						// entry therefore stay together and keep their cached order, which
						// propertyChanged relies on when it matches rows by position.
						getModel().deleteEntryData("tradingtaxrentry");
						getModel().batchCreateNewEntryRow("tradingtaxrentry",
								taxRecordBinderList.size());
						DynamicObjectCollection displayEntries = getModel()
								.getEntryEntity("tradingtaxrentry");
						for (int i = 0; i < taxRecordBinderList.size(); i++) {
							DynamicObject displayEntry = displayEntries.get(i);
							TaxcRecordBinder taxcRecordBinder = taxRecordBinderList.get(i);
							for (String bindField : binderFields) {
								displayEntry.set(bindField,
										taxcRecordBinder.getEntryTaxRecord().get(bindField));
							}
							displayEntry.set("bizbillentryid_e",
									taxcRecordBinder.getBizBillEntryid());
							displayEntry.set("bizbillentryseq_e",
									taxcRecordBinder.getBizBillEntrySeq());

						}
						this.getView().updateView("tradingtaxrentry");
						this.getModel().setValue("currency", currency);
					} else {
						getModel().deleteEntryData("tradingtaxrentry");
					}
				}else {
					getModel().deleteEntryData("tradingtaxrentry");
				}
				// The bar stops after a refresh even if no records were found, so an empty result
				// ends polling too.
				stopProgress();
				callBack(parentView);
			} else {
				stopProgress();
			}
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		IFormView parentView = this.getView()
				.getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
		try (TraceSpan traceSpan = Tracer.create("TradingTaxRecordFormPlugin", "propertyChanged: " + e.getProperty().getName())) {
			String propName = e.getProperty().getName();
			IDataEntityProperty prop = getModel().getDataEntityType().getAllFields()
					.get(propName);
			if ("tradingtaxrentry".equals(prop.getParent().getName())) {
				Set<Long> entryIdSet = new HashSet<>();
				// 编辑的分录对应的业务单据分录的id集合
				ChangeData[] valueSet = e.getChangeSet();
				for (int i = 0; i < valueSet.length; i++) {
					DynamicObject dataEntity = valueSet[i].getDataEntity();
					entryIdSet.add(dataEntity.getLong("bizbillentryid_e"));
				}
				//筛选出编辑的业务单据分录的税记录分录
				Map<Long, List<DynamicObject>> entryTaxRecordMap = new HashMap<>();
				DynamicObjectCollection entryColl = getModel().getEntryEntity("tradingtaxrentry");
				// Every displayed row of an edited parent entry is gathered, not just the changed
				// ones, because a whole cached record is rewritten at once.
				for (DynamicObject entry : entryColl){
					if(entryIdSet.contains(entry.getLong("bizbillentryid_e"))){
						List<DynamicObject> result = entryTaxRecordMap.computeIfAbsent(entry.getLong("bizbillentryid_e"),k->new ArrayList<>());
						result.add(entry);
					}
				}
				String taxResult = parentView == null ? null : parentView.getPageCache().get("taxresult");
				if(StringUtils.isNotEmpty(taxResult) && entryTaxRecordMap.size()>0){
					//缓存
					Map<String, String> taxResultMap = SerializationUtils.fromJsonString(taxResult, Map.class);
					//税记录实体对象
					MainEntityType mainEntityType = getModel().getDataEntityType();
					List<String> binderFields = new ArrayList<>();
					mainEntityType.getAllFields().forEach((k, field) -> {
						if ("tradingtaxrentry".equals(field.getParent().getName())
								&& StringUtils.isNotEmpty(field.getAlias())) {
							binderFields.add(field.getName());
						}
					});

					DataEntityDeserializerOption option = new DataEntityDeserializerOption();
					option.setIncludeDataEntityState(false);
					DataEntitySerializerOption serializerOption = TradingTaxServiceHelper.buildSerializerOption();
					//更新缓存中的税记录
					for(Long bizBillEntryId:entryIdSet){
						String taxRecordStr = taxResultMap.get(String.valueOf(bizBillEntryId));
						if (StringUtils.isNotEmpty(taxRecordStr)) {
							DynamicObject tradingTaxRecord = (DynamicObject) DataEntitySerializer.deSerializerFromString(taxRecordStr, mainEntityType, option);
							DynamicObjectCollection cacheTaxRecordColl = tradingTaxRecord
									.getDynamicObjectCollection("tradingtaxrentry");

							// Stamps the recalculation time on the cached record before it is
							// written back.
							tradingTaxRecord.set("taxcalcdate", TimeServiceHelper.now());

							List<DynamicObject> editTaxRecordList = entryTaxRecordMap.get(bizBillEntryId);
							// Rows are matched by position, which holds only when the grid has the
							// same number of rows for this entry as the cache. If the counts
							// differ, the cached string is left as it was, together with its old
							// timestamp.
							if(cacheTaxRecordColl != null && editTaxRecordList != null && cacheTaxRecordColl.size() == editTaxRecordList.size()){
								for (int i = 0;i<cacheTaxRecordColl.size();i++) {
									for (String bindField : binderFields) {
										cacheTaxRecordColl.get(i).set(bindField,editTaxRecordList.get(i).get(bindField));
									}
								}
								String serializedRecord = DataEntitySerializer.serializerToString(tradingTaxRecord, serializerOption);
								taxResultMap.put(String.valueOf(bizBillEntryId), serializedRecord);
							}
						}
					}
					//缓存处理
					String tradingTaxCacheStr = SerializationUtils.toJsonString(taxResultMap);
					// The whole map is written back in one step. Entries that were not edited keep
					// their earlier serialized strings.
					TradingTaxViewHelper.refreshAllTaxRecordCache(parentView, tradingTaxCacheStr);

					callBack(parentView);
				}
			}
		}
	}

	private void sendFormAction(String pageId, List<Object> acts) {
		// Actions returned for the parent page are sent through this view's client proxy,
		// addressed by the parent's page id. An empty list sends nothing.
		if (!acts.isEmpty()) {
			final Map<String, Object> arg = new HashMap<>(3);
			arg.put("pageId", pageId);
			arg.put("actions", acts);
			((FormView) getView()).getClientProxy().addAction("sendDynamicFormAction", arg);
		}
	}

	private CloseCallBackWraper getCloseCallBackWraper() {
		// With no close callback on this view's show parameter, callBack does nothing.
		CloseCallBack closeCallBack = this.getView().getFormShowParameter().getCloseCallBack();
		if (closeCallBack == null) {
			return null;
		}
		CloseCallBackWraper closeCallBackWraper = new CloseCallBackWraper(
				this.getView().getFormShowParameter().getParentPageId(), closeCallBack, null, false);
		// "invokerefreshtax" is the return data the parent's close callback receives.
		closeCallBackWraper.setReturnData("invokerefreshtax");
		return closeCallBackWraper;
	}

	private ProgressBar getProgressBar() {
		return this.getControl(getProgressBarKey());
	}

	/**
	 * Overridable key of the progress bar control. getProgressBar, start and stop all use it.
	 */
	protected String getProgressBarKey() {
		return "autorefreshbar";
	}

	/**
	 * Does nothing if the form has no such control. The return value is always true.
	 */
	private boolean startProgress() {
		ProgressBar progressBar = this.getProgressBar();
		if (progressBar != null) {
			progressBar.start();
		}
		return true;
	}

	private boolean stopProgress() {
		log.info("taxc record stopProgress");
		ProgressBar progressBar = this.getProgressBar();
		if (progressBar != null) {
			progressBar.stop();
		}
		return true;
	}

	private void callBack(IFormView parentView) {
		// Runs only when the parent cache flag "need_callback" is exactly "true". Both onProgress
		// and propertyChanged reach this point after changing the displayed or cached records.
		if ("true".equals(parentView.getPageCache().get("need_callback"))) {
			log.info("taxc record callBack");
			FormShowParameter parentViewParameter = parentView.getFormShowParameter();
			CloseCallBackWraper closeCallBackWraper = getCloseCallBackWraper();
			if (parentViewParameter != null && closeCallBackWraper != null) {
				// Session cache changes, including the page-cache writes made above, are committed
				// before the FormService call on the parent's service app, so that call works from
				// the committed cache.
				SessionManager.getCurrent().commitCache();
				List<Object> acts = (List<Object>) DispatchServiceHelper.invokeBOSService(parentViewParameter.getServiceAppId(), "FormService",
						"closeCallBack", new Object[]{closeCallBackWraper});
				sendFormAction(closeCallBackWraper.getPageId(), acts);
			}
		}
	}
}
