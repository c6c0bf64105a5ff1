/*
 * Blocks an operation on bills that still hold reserve records with a non-zero base quantity.
 * validate returns early when the option isIgnoreTaskValidate is "true" in any letter case or when
 * there are no entities. It then collects the bill ids, and isHasReserveRecord queries the reserve
 * records by bal_id and adds an error, naming the operation, to each reserved bill.
 */
package kd.bos.ext.scmc.validation;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * <p> 预留供给单据校验
 *
 */
public class ReserveSupBillValidate extends AbstractValidator {
	
    /**
     * 是否忽略任务单校验
     */
    private static final String IS_IGNORE_TASK_VALIDATE = "isIgnoreTaskValidate";
	
	
	@Override
	public void validate() {
		
		OperateOption option = this.validateContext.getOption();
		
		// 判断是否进行业务校验
        boolean isIgnore =	"true".equalsIgnoreCase(option.getVariableValue(IS_IGNORE_TASK_VALIDATE, "false"));
        if(isIgnore) {
        	return;
        }
        
        if (null == dataEntities || dataEntities.length == 0) {
            return;
        }
		
		
		String operationName = this.getOperationName();
		
		ExtendedDataEntity[] datas = this.getDataEntities();
		
		List<Long> idList = new ArrayList<>(this.dataEntities.length);
		String billFormId = "";
		for (ExtendedDataEntity data : datas) {
			DynamicObject bill = data.getDataEntity();
			idList.add(bill.getLong("id"));
		}
		
		// 判断是否存在预留记录，存在则进行提示
		this.isHasReserveRecord(datas, idList, operationName);
		
		
	}
	
	//判断是否存在预留，如果存在则提示
	private void isHasReserveRecord(ExtendedDataEntity[] datas, List<Long> idList, String operationName) {
		
		//判断是否存在不允许控制单据的预留替换规则
		QFilter serviceQFilter = new QFilter("billobject", "=", this.getEntityKey());
		// When an enabled UnReserveReplace service config exists for this entity, records with
		// reserveprctype "2" are skipped and do not block the bill.
		serviceQFilter.and("group.number", "=", "UnReserveReplace");
		serviceQFilter.and("enable", "=", "1"); //启用	
		boolean existReserveServiceCfg = QueryServiceHelper.exists("msmod_reserve_service_cfg", serviceQFilter.toArray());

		
		//判断是否已存在预留记录
		QFilter qFilter = new QFilter("bal_id", "in", idList.toArray());
		// Records with a zero base_qty are excluded, so they never block the bill.
		qFilter.and(new QFilter("base_qty", "!=", BigDecimal.ZERO));
		DataSet reserveRecordDataSet = QueryServiceHelper.queryDataSet(ReserveSupBillValidate.class.getName(), 
					"msmod_reserve_record", "bal_id,s_billnum,reserveprctype", qFilter.toArray(), null);
		
		// Keyed by bal_id, so several records for one bill collapse into one entry; only the key's
		// presence is used later.
		Map<Long, String> billInfoMap = new HashMap<>(16);
		while(reserveRecordDataSet.hasNext()) {
			Row row = reserveRecordDataSet.next();
			String reservePrcType = row.getString("reserveprctype");
			if(existReserveServiceCfg && "2".equals(reservePrcType)) { //如果存在不允许控制单据的预留替换规则,且预留分配方式为2，则不校验
				continue;
			}
			billInfoMap.put(row.getLong("bal_id"), row.getString("s_billnum"));	
		}
		// The DataSet is closed after it has been fully read, releasing the query.
		reserveRecordDataSet.close();
		
		
		//进行预留校验
		for (ExtendedDataEntity data : datas) {
			DynamicObject bill = data.getDataEntity();
			Long id = bill.getLong("id");
			if(billInfoMap.containsKey(id)) {
				// The localized text takes the operation name through %1$s, so an operation named
				// "Delete" reads as not allowing the Delete operation.
				addErrorMessage(data, String.format(ResManager.loadKDString("当前单据被预留，不允许进行%1$s操作。", "ReserveSupBillValidate_0",
						"bos-ext-scmc", new Object[0]), operationName));
			}
		}
	}

}
