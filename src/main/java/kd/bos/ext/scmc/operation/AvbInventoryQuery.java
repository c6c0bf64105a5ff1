/*
 * Form operation that looks up available stock for rows of one entry grid through
 * InvAvbQtyQueryExtHelper and writes it into mapped quantity fields. initialize parses a JSON
 * custom parameter into mapParam, the configuration every later method reads. invokeOperation
 * picks the rows, either the selection or the visible page, then either builds per-row QFilter
 * lists from fielddata for the helper to query and assign, or takes a batch result and writes it
 * onto the entry objects itself. It ends by naming rows whose quantities are all zero or missing.
 */
package kd.bos.ext.scmc.operation;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.scmc.operation.helper.InvAvbQtyQueryExtHelper;
import kd.bos.ext.scmc.operation.helper.NoUpdateFieldsAnalysisExtHelper;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryData;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 表单操作：查询单据体分录的可用库存，并回填到配置映射的数量字段。
 **/
public class AvbInventoryQuery extends FormOperate {

	private static final Log logger = LogFactory.getLog(AvbInventoryQuery.class);

	/**
	 * 传递页面的参数
	 */
	private Map<String, Object> mapParam;

	@Override
	public void initialize(Map<String, Object> params) {
		super.initialize(params);
		// 获取自定义参数。
		Map<String, Object> custParamObj = (Map<String, Object>)params.get("parameter");
		String paramValue = (String) custParamObj.get("parameter");
		// 初始化参数。
		if (StringUtils.isBlank(paramValue)) {  //没传参数时，默认生成新map,不关联入参
		    mapParam = new HashMap<>();
		}else {
			//关联入参
            mapParam = SerializationUtils.fromJsonString(paramValue, Map.class);
		}
	}
	
	@Override
	protected OperationResult invokeOperation() {
		IFormView view = this.getView();
		//获取子分录的标识
		String entryKey = (String) mapParam.get("entrykey");
		//记录不用被可用库存更新的字段标识
		String entryNoUpdateFieldkey = (String) mapParam.get("entrynoupdatefieldkey");
        // Every early exit returns null without calling super.invokeOperation, so nothing further
        // runs; an empty grid exits silently, while configuration errors show a notification.
        if(null == entryKey || entryKey.isEmpty()) {
        	view.showErrorNotification(ResManager.loadKDString("请检查可用库存配置的基础信息“分录标识”。", "AvbInventoryQuery_0", "bos-ext-scmc"));
        	return null;
        }
        EntryGrid grid = view.getControl(entryKey);
		if(null == grid) {
			view.showErrorNotification(ResManager.loadKDString("请检查可用库存配置的基础信息“分录标识”。", "AvbInventoryQuery_0", "bos-ext-scmc"));
			return null;
		}
		IDataModel model = view.getModel();
		// 判断当前单据体是否有分录行
		int rowCount = model.getEntryRowCount(entryKey);
		if (rowCount == 0) {
			return null;
		}
		//获取需要更新数量的分录行
		int[] selectRows = grid.getSelectRows();	// 当前选中的分录行，未选中时取当前页的所有分录行
		// With no selection, rows come from the current page with endIndex exclusive: startIndex
		// 20 and endIndex 30 give rows 20 through 29.
		if(selectRows.length == 0) {
			// 获取当前页的分页信息
			EntryData entryData = grid.getEntryData();
			int startIndex = entryData.getStartIndex();
			int endIndex = entryData.getEndIndex();
			// 当前页的行数
			int pageRow = endIndex - startIndex;
			selectRows = new int[pageRow];
			for (int i = 0; i < pageRow; i++) {
				selectRows[i] = i + startIndex;
			}
		}
		//获取需要更新的可用库存数量的字段
		Map<String, String> updateQtyFieldsMap = (Map<String, String>) mapParam.get("updateQtyFields");
		if(null == updateQtyFieldsMap || updateQtyFieldsMap.isEmpty()) {
			view.showErrorNotification(ResManager.loadKDString("查询库存失败，未在“显示可用库存服务”配置数量字段映射。", "AvbInventoryQuery_1", "bos-ext-scmc"));
			return null;
		}
		// 获取有效字段列表
		List<Map<String, Object>> fieldList = (List<Map<String, Object>>) mapParam.get("fielddata");
		// 未配置字段映射时按空映射处理
		if (fieldList == null) {
			// A missing fielddata list becomes empty, so no query filters are built and
			// getMaterialKey finds no material field, leaving only row numbers in warnings.
			fieldList = new ArrayList<>();
		}
		NoUpdateFieldsAnalysisExtHelper.setNoUpdateFields(model, entryNoUpdateFieldkey, fieldList);
		//根据条件查询可用库存数
		Boolean isPropChanged = (Boolean) mapParam.getOrDefault("ispropchanged", Boolean.TRUE);
		//筛选出来的字段
		final Object filterFields = this.mapParam.get("filterFields");
		// 按照需要查询库存的分录行发起库存查询请求，key为分录行序列，value为分录行对应的需要库存的数量字段值
		Map<Integer, Map<String, BigDecimal>> avbQtyMap = new HashMap<>();
		// ispropchanged defaults to true when absent. The true path builds filters per row and
		// lets the helper both query and assign. The false path gets a batch result keyed by row
		// index and field name, then assigns it here.
		if (isPropChanged){
			// 构造库存查询请求过滤条件
			final Map<Integer, List<QFilter>> filterMap = this.getFilterMap(selectRows, entryNoUpdateFieldkey);
			//所有的筛选条件
            avbQtyMap.putAll(InvAvbQtyQueryExtHelper.getAvbQtyMap(filterMap,updateQtyFieldsMap,filterFields));
			// Only this path saves the per-row filters, as the custom parameter avbQtyFilterMap.
			getView().getFormShowParameter().setCustomParam("avbQtyFilterMap", filterMap);
			//为映射库存数量字段赋值
			InvAvbQtyQueryExtHelper.setAvbQtyWithAvbQtyMap(updateQtyFieldsMap, avbQtyMap, view);
		}else {
			// 按选中分录行批量查询库存
			avbQtyMap.putAll(InvAvbQtyQueryExtHelper.batchGetAvbQty(model, updateQtyFieldsMap, fieldList, selectRows, entryNoUpdateFieldkey));
			// 按照分录行设置库存结果
			DynamicObjectCollection entrys = model.getEntryEntity(entryKey);
			for (Map.Entry<Integer, Map<String, BigDecimal>> avbEntry : avbQtyMap.entrySet()) {
				Integer index = avbEntry.getKey();
				Map<String, BigDecimal> avbQtys = avbEntry.getValue();
				for (Map.Entry<String, BigDecimal> avbQtyEntry : avbQtys.entrySet()) {
					String fieldName = avbQtyEntry.getKey();
					BigDecimal avbQty = avbQtyEntry.getValue();
					// Keys are entry row indexes, so the row object is fetched by index, and a
					// null row is skipped.
					DynamicObject entry = entrys.get(index);
					if (entry != null) {
						entry.set(fieldName, avbQty);
					}
				}
			}
			// Values were set directly on the entry objects rather than through the model, so the
			// grid is refreshed explicitly to show them.
			view.updateView(entryKey);
		}
		// 记录查询参数并提示查询结果
		view.getFormShowParameter().setCustomParam("updateQtyFields", updateQtyFieldsMap);
		view.getFormShowParameter().setCustomParam("filterFields", filterFields);
		showNotificationMsg(fieldList, avbQtyMap);
		return super.invokeOperation();
	}

	/**
	 * Builds one filter list per row, keyed by row index; a row whose fields yield no filter still
	 * gets an empty list rather than being left out.
	 */
	private Map<Integer, List<QFilter>> getFilterMap(final int[] selectRows,final String entryNoUpdateFieldkey) {
		final Map<Integer, List<QFilter>> filterMap = new HashMap<>(selectRows.length);
		for (final int index : selectRows) {
			// 获取单分录的过滤条件
			final List<QFilter> filterList = this.getSingleFilterList(index,entryNoUpdateFieldkey);
			filterMap.put(index, filterList);
		}
		return filterMap;
	}
	
	/**
	 * 获取单分录的过滤条件
	 * @param index
	 * @param entryNoUpdateFieldkey
	 * @return
	 */
	private List<QFilter> getSingleFilterList(final int index,final String entryNoUpdateFieldkey) {
		// Reads the row's value of the no-update field, a single string that
		// NoUpdateFieldsAnalysisExtHelper splits into field keys; with no such field configured
		// the list stays empty and nothing is excluded.
		final IDataModel model = this.getView().getModel();
		// 获取过滤条件的映射字段信息
		final List<QFilter> filterList = new ArrayList<>(16);
		//记录不用被可用库存更新的字段
		List<String> entryNoUpdateFieldValueList = new ArrayList<>(4);
		if(null != entryNoUpdateFieldkey && !entryNoUpdateFieldkey.isEmpty()) {
			//获取分录行上不用被可用库存更新的字段标识
			String entryNoUpdateFieldValue = (String) model.getValue(entryNoUpdateFieldkey, index);
			//此时的entryNoUpdateFieldValue值是一个单一的字符串
			entryNoUpdateFieldValueList = NoUpdateFieldsAnalysisExtHelper.getNoUpdateFieldsList(entryNoUpdateFieldValue);
		}
		if (this.mapParam != null) {
			final List<Map<String, Object>> fields = (List<Map<String, Object>>)this.mapParam.get("fielddata");
			if (fields != null) {
				for (int i = 0; i < fields.size(); ++i) {
					// Each fielddata entry must carry a boolean qfilter, since the cast unboxes it
					// and a missing value throws. Only entries with qfilter true add a filter, and
					// only when getFilterByField returns one.
					final Map<String, Object> field = fields.get(i);
					// 获取当前字段是否需要拼接查询库存过滤条件
					final boolean isQFilter = (boolean)field.get("qfilter");
					// 获取当前字段所选分录行对应的当前元数据标识属性值，即其它数据的主键值
					if (isQFilter) {
						final QFilter filter = this.getFilterByField(model, index, field, entryNoUpdateFieldValueList);
						//可能不用参与过滤
						if(null != filter) {
							filterList.add(filter);
						}
					}
				}
			}
		}
		return filterList;
	}

	/**
	 * 根据映射字段，从当前单据中提取字段值进而构造过滤条件。
	 *
	 * @param model
	 * @param index
	 * @param field
	 * @param entryNoUpdateFieldValueList 不参与过滤的字段标识
	 * @return
	 */
	private QFilter getFilterByField(final IDataModel model, final int index, final Map<String, Object> field, List<String> entryNoUpdateFieldValueList) {
		// An empty currentmetadatakey yields no filter; otherwise metadatakey names the stock
		// field compared against a value taken from the current bill.
		final String currentKey = (String) field.get("currentmetadatakey");
		//currentkey的表现形式：currentkey1 或 currentkey1.currentkey2（可有更多段），取对应段作为字段标识
		if(currentKey.isEmpty()) {
			return null;
		}
		final String[] keys = currentKey.split("\\.");
		final String invField = (String) field.get("metadatakey");
		final Object value;
		// One segment reads a header field with no row, two segments read the second one at this
		// row, and three or more read only the third. For example entryentity.material reads
		// material at row index and yields null if material is in the no-update list; header
		// fields are never excluded.
		if (keys.length == 1) {
			value = model.getValue(keys[0]);
		} else if(keys.length == 2){
			value = model.getValue(keys[1], index);
			if(entryNoUpdateFieldValueList.contains(keys[1])) {
				return null;
			}
		}else {
			value = model.getValue(keys[2], index);
			if(entryNoUpdateFieldValueList.contains(keys[2])) {
				return null;
			}
		}
		// A reference value is compared by its primary key; a null value or an empty string yields
		// no filter, so that field does not narrow the query.
		Object valueOfCurrKey = (value instanceof DynamicObject) ? ((DynamicObject) value).getPkValue() : value;
		if(null == valueOfCurrKey) {
			return null;
		}
		if(value instanceof String) {
			String valueStr = (String)value;
			if(valueStr.isEmpty()) {
				return null;
			}
		}
		return new QFilter(invField, "=", valueOfCurrKey);
	}


	/**
	 * 构造查询成功场景的用户提示文本。
	 *
	 * @param avbQtyMap 每一个映射的库存查询结果。
	 * 
	 * AvbQty为零弹出提示
	 */
	private void showNotificationMsg(List<Map<String, Object>> fieldList,Map<Integer, Map<String, BigDecimal>> avbQtyMap) {
		// Success is shown only when getMaterialWarningMsg returns an empty string, which happens
		// when no row lacks stock.
		IFormView view = getView();
		IDataModel model = getView().getModel();
        String materialKey = getMaterialKey(fieldList); 
		// 按照分录行分组，检查每个分录的库存，查找库存为零的行，用于提示用户
		Map<Integer, Object> seq2MaterialMap = getNotMatchedSeq2MatMap(model, avbQtyMap, materialKey);
		String warningMsg = getMaterialWarningMsg(seq2MaterialMap);
		if (StringUtils.isEmpty(warningMsg)) {
			view.showSuccessNotification(ResManager.loadKDString("可用库存查询完成。", "querySuccess", "bos-ext-scmc"));
		} else {
			view.showTipNotification(ResManager.loadKDString("可用库存查询完成，其中%s暂无可用库存。", "queryWithWarning", "bos-ext-scmc", warningMsg));
		}
	}
	
	/**
	 * A row has stock if any of its quantities is non-null and non-zero: {3: {qty 0, baseqty
	 * null}} records row 3, and so does a row with an empty map. The value kept is the material
	 * field at that row, or null when no material key was found.
	 */
	private Map<Integer, Object> getNotMatchedSeq2MatMap(IDataModel model, Map<Integer, Map<String, BigDecimal>> avbQtyMap, String materialKey) {
		Map<Integer, Object> seq2MaterialMap = new HashMap<>();
		for (Map.Entry<Integer, Map<String, BigDecimal>> qtyMapEntry : avbQtyMap.entrySet()) {
			boolean hasQty = false;
			for (BigDecimal qty : qtyMapEntry.getValue().values()) {
				if (qty != null && qty.compareTo(BigDecimal.ZERO) != 0) {
					hasQty = true;
					break;
				}
			}
			if (!hasQty) {
				// 记录空库存的物料
				if (!StringUtils.isEmpty(materialKey)) {
					seq2MaterialMap.put(qtyMapEntry.getKey(), model.getValue(materialKey, qtyMapEntry.getKey()));
				} else {
					seq2MaterialMap.put(qtyMapEntry.getKey(), null);
				}
			}
		}
		return seq2MaterialMap;
	}
	
	/**
	 * Labels are joined with the enumeration comma. Materials with name and number are named
	 * directly; a material lacking either, or a bare Long id, goes to matIdSet for reloading;
	 * anything else, such as null, becomes a 1-based row label, so index 4 reads as row 5.
	 */
	private String getMaterialWarningMsg(Map<Integer, Object> seq2MaterialMap) {
		StringBuilder warningMsg = new StringBuilder();
		Set<Long> matIdSet = new HashSet<>();
		if (seq2MaterialMap != null && !seq2MaterialMap.isEmpty()) {
			for (Map.Entry<Integer, Object> materialEntry : seq2MaterialMap.entrySet()) {
				Object material = materialEntry.getValue();
				if (material instanceof DynamicObject) {
					String matName = ((DynamicObject) material).getString("name");
					String matNum = ((DynamicObject) material).getString("number");
					if (!StringUtils.isEmpty(matName) && !StringUtils.isEmpty(matNum)) {
						if (warningMsg.length() > 0) {
							warningMsg.append("、");
						}
						warningMsg.append(String.format(ResManager.loadKDString("物料：%1$s（%2$s）", "material", "bos-ext-scmc"), matName, matNum));
					} else {
						if (((DynamicObject) material).getPkValue() instanceof Long) {
							matIdSet.add((Long) ((DynamicObject) material).getPkValue());
						}
					}
				} else if (material instanceof Long){
					matIdSet.add((Long) material);
				} else {
					if (warningMsg.length() > 0) {
						warningMsg.append("、");
					}
					warningMsg.append(ResManager.loadKDString("第%s行分录", "seq", "bos-ext-scmc", materialEntry.getKey() + 1));
				}
			}
		}
		// Reloaded names come from cached bd_material records with only name and number selected;
		// the id set merges duplicates, so a material found on two rows is named once.
		if (!matIdSet.isEmpty()) {  //物料对象可能未加载name、number，按主键重新加载
			Map<Object, DynamicObject> materials = BusinessDataServiceHelper.loadFromCache("bd_material","name,number", new QFilter("id", "in", matIdSet).toArray());
			if (materials != null && !materials.isEmpty()) {
				for (DynamicObject material : materials.values()) {
					if(material != null  && !StringUtils.isEmpty(material.getString("name"))  && !StringUtils.isEmpty(material.getString("number"))) {
						if (warningMsg.length() > 0) {
							warningMsg.append("、");
						}
						warningMsg.append(String.format(ResManager.loadKDString("物料：%1$s（%2$s）", "material", "bos-ext-scmc"), material.getString("name"), material.getString("number")));
					}
				}
			}
		}
		// If nothing was appended, for example when no reloaded record had both name and number,
		// every recorded row falls back to its 1-based row label; an empty input still gives an
		// empty message.
		if(warningMsg.length() <= 0) {
			for(Integer index : seq2MaterialMap.keySet()) {
				if (warningMsg.length() > 0) {
					warningMsg.append("、");
				}
				warningMsg.append(ResManager.loadKDString("第%s行分录", "seq", "bos-ext-scmc", index + 1));
			}
		}
		return warningMsg.toString();	
	}
	
	
	/**
	 * Finds the fielddata entry whose metadatakey is material and keeps the last dot segment of
	 * its currentmetadatakey, so entryentity.material gives material; if several match the last
	 * wins, and none gives null.
	 */
	private String getMaterialKey(List<Map<String, Object>> fieldList) {
		String materialKey = null;
		for (final Map<String, Object> field : fieldList) {
			if("material".equals(field.get("metadatakey")))
            {
            	// 获取物料字段在当前单据上的标识
				materialKey = (String)field.get("currentmetadatakey");
				//标识可能带有分录前缀，取最后一段作为字段标识
				final int index = materialKey.lastIndexOf(".");
				if (index != -1) {
					materialKey = materialKey.substring(index + 1);
				}
			}
		}
		return materialKey;
	}
	
}
