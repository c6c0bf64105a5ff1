/*
 * After an operation's transaction ends, this collects the IDs of the processed bills, picks a
 * list or bill mode, and passes both to the priceQuery method of CalCostService. The mode starts
 * as list. The option variable modeltypeforwf can override it, and it is forced to bill when no
 * entity came from the database. In bill mode the entity objects themselves are sent as well. Any
 * service failure is rethrown as a KDBizException that carries only the original message.
 */
package kd.bos.ext.scmc.operation.price;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 操作事务结束后调用成本计算服务进行价格查询
 *
 */
public class PriceQuery extends AbstractOpBizRuleAction {

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {

		DynamicObject[] dataEntities = e.getDataEntities();

		// 单据为空,直接返回
		if (dataEntities == null || dataEntities.length == 0) {
			return;
		}

		String operationKey = e.getOperationKey();
		// The entity type is read from the first entity only, so every entity in the batch is
		// treated as that type.
		String entityName = dataEntities[0].getDataEntityType().getName();

		Map<String, String> variables = getOption().getVariables();
		String modelType = "list";
		if (variables.containsKey("modeltypeforwf")) {
			modelType = getOption().getVariableValue("modeltypeforwf");
		}

		// The service call is skipped entirely when any of the three values is null, including a
		// null read from modeltypeforwf.
		if (entityName != null && operationKey != null && modelType != null) {
			Set<Long> billIds = new HashSet<>(16);
			boolean fromDatabase = false;
			for (DynamicObject dataEntity : dataEntities) {
				boolean isDataBase = dataEntity.getDataEntityState().getFromDatabase();
				if (isDataBase) {
					// This flag becomes true as soon as any entity is from the database. For
					// example, two new entities and one loaded entity give true, and the chosen
					// mode is kept.
					fromDatabase = isDataBase;
				}
				billIds.add(dataEntity.getLong("id"));
			}
			// 数据均未入库时按单据模式处理
			if (!fromDatabase) {
				modelType = "bill";
			}

			Map<String, Object> param = new HashMap<>(4);
			param.put("billIds", billIds); // 单据ID
			param.put("entityName", entityName); // 单据实体
			param.put("operationKey", operationKey); // 操作标识
			param.put("modelType", modelType); // 模式: 单据 bill / 列表 list
			param.put("fromDatabase", fromDatabase);
			if ("bill".equals(modelType)) {
				param.put("bills", dataEntities);
			}

			try {
				DispatchServiceHelper.invokeBizService("scmc", "im", "CalCostService", "priceQuery",
						new Object[] { param });
			} catch (Exception ex) {
				throw new KDBizException(ex.getMessage());
			}
		}
	}
}
