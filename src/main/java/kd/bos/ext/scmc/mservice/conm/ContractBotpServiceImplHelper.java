/*
 * Client-side proxies that hand purchase or sales contract bills to the IContractBotpService
 * business service in the scmc cloud's conm app through DispatchServiceHelper.invokeBizService.
 * Each call passes the method name and a one-element argument array, then casts the reply; the
 * helper keeps no state.
 */
package kd.bos.ext.scmc.mservice.conm;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.sdk.annotation.SdkService;

@SdkService(name = "采购销售合同下推默认值处理服务")
public class ContractBotpServiceImplHelper
{
	/**
	 * 批量处理采购合同下推默认值 By Helper
	 */
	@SuppressWarnings("unchecked")
	public List<DynamicObject> batPurContractDefValue( List<DynamicObject> purContractBills)
	{
		// The List cast is unchecked, so element types are not verified here; a non-list reply
		// throws ClassCastException at once, while wrong element types only fail when elements are
		// read.
		return (List<DynamicObject>) DispatchServiceHelper.invokeBizService("scmc", "conm", "IContractBotpService", "batPurContractDefValue", new Object[] { purContractBills});
	}

	/**
	 * 处理采购合同下推默认值 By Helper
	 */
	public DynamicObject purContractDefValue( DynamicObject purContractBill)
	{
		return (DynamicObject) DispatchServiceHelper.invokeBizService("scmc", "conm", "IContractBotpService", "purContractDefValue", new Object[] { purContractBill});
	}

	/**
	 * 批量处理销售合同下推默认值 By Helper
	 */
	@SuppressWarnings("unchecked")
	public List<DynamicObject> batSalContractDefValue( List<DynamicObject> salContractBills)
	{
		return (List<DynamicObject>) DispatchServiceHelper.invokeBizService("scmc", "conm", "IContractBotpService", "batSalContractDefValue", new Object[] { salContractBills});
	}

	
}
