/*
 * Sends the bills under validation to the remote credit service and turns its result maps into
 * warnings or errors on those bills. Each result map carries "billno", "success", "messageType"
 * and "message". Validation runs the credit check first and only then asks the service for an
 * extension handler class name. If that class can be created as a CheckResultHandler, it receives
 * the results, the extended entities and this validator in place of the default messaging.
 */
package kd.bos.ext.scmc.validation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.ext.scmc.creditcontrol.operation.CreditUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 信控校验器
 */
@SdkDeprecated
public class CheckCreditValidator extends AbstractValidator
{

	@Override
	public void validate()
	{
        // Each extended entity is unwrapped into its DynamicObject, because the service takes
        // plain bill objects; index i in billArray matches index i in dataEntities.
        int billSize = dataEntities.length;
        DynamicObject[] billArray = new DynamicObject[billSize];
        for (int i = 0 ; i < billSize ; i++)
        {
            billArray[i] = dataEntities[i].getDataEntity();
        }

        // 执行信控校验
        List<Map<String,Object>> invokeCreditCheckResultList = invokeCreditCheck(billArray);
        
       
        // 信控拓展校验处理类 的全路径
        String checkExtClassName = getExtCheckHandlerName();
        // 若存在“信控拓展校验处理类”，则对校验结果进行二次加工
        if (StringUtils.isNotEmpty(checkExtClassName))
        {
            // A registered class that is not a CheckResultHandler gives null here, so the default
            // messaging still runs; a class that cannot be created ends validation with a
            // RuntimeException.
            CheckResultHandler extCheckResultHandler = getExtCheckResultHandler(checkExtClassName);
            if (extCheckResultHandler == null)
            {
                defaultAddMessage(invokeCreditCheckResultList);
            }
            else
            {
                // 调用拓展类对校验结果集进行处理
                extCheckResultHandler.handle(invokeCreditCheckResultList,dataEntities ,this); 
            }
        }
        else
        {
            defaultAddMessage(invokeCreditCheckResultList);
        }

        
	}

    /**
     * 添加提示信息
     */
    private void defaultAddMessage(List<Map<String,Object>> invokeCreditCheckResultList)
    {
        // Every bill is matched against every result by billno, so one bill can collect several
        // messages, and a result whose billno matches no bill adds nothing.
        for(ExtendedDataEntity dt : dataEntities)
        {
            String billno        = dt.getDataEntity().getString("billno");
            for(Map<String,Object> result : invokeCreditCheckResultList)
            { 
                Boolean success  = (Boolean)result.get("success");
                
                // 单据编号相同，且校验结果为失败：则进行提示
                if (!success && billno.equals(result.get("billno")))
                {
                 	// 操作后不刷新单据页面
    				Map<String, String> cusParam = new HashMap<String, String>(1);
    				// The no-refresh flag is set only when at least one failed result matches a
    				// bill; later matches replace it with an equal map.
    				cusParam.put("norefresh", "true");
    				this.getValidateResult().setFeedbackCusOpData(cusParam);
                    
                    // 信控提示
                    if ("warning".equals(result.get("messageType")))
                    {
                        // Any messageType other than "warning", including a missing one, falls to
                        // the else branch and becomes a blocking error.
                        super.addWarningMessage(dt, (String)result.get("message"));
                    }
                    // 信控阻断
                    else
                    {
                        super.addErrorMessage(dt, (String)result.get("message"));
                    }
                } 
            }
        }   
    }
    
	/**
	 * Declared public so that a CheckResultHandler, which receives this validator, can report
	 * messages through it against the same validation result.
	 */
	@Override
	public void addWarningMessage(ExtendedDataEntity dataEntity, String tipMsg)
	{
		super.addWarningMessage(dataEntity, tipMsg);
	}
	
	@Override
	public void addErrorMessage(ExtendedDataEntity dataEntity, String tipMsg)
	{
		super.addErrorMessage(dataEntity, tipMsg);
	}
     
	/**
	 * 执行信控校验
	 */
	private List<Map<String, Object>> invokeCreditCheck(DynamicObject[] billArray)
	{
		List<Map<String, Object>> resultList = null;
		// In line-level mode, CreditEntryPKS is a comma-separated list of entry ids, so "101,102"
		// becomes [101, 102] and an empty value sends an empty list. A non-numeric piece makes
		// parseLong throw. The entry key, operate key and an empty map go to checkSupLineOp;
		// otherwise only the bills and operate key go to check.
		if (CreditUtils.supportedLineOp())
		{
			List<Long> creditEntryLineIdList = new ArrayList<>(16);
			String credit_entry_pks = getOption().getVariableValue("CreditEntryPKS", "");
			String credit_entry_key = getOption().getVariableValue("CreditEntryKey", "");
			if (StringUtils.isNotEmpty(credit_entry_pks))
			{
				String[] creditEntryLineIdArray = credit_entry_pks.split(",");
				for (String creditEntryLineId : creditEntryLineIdArray)
				{
					creditEntryLineIdList.add(Long.parseLong(creditEntryLineId));
				}
			}
			resultList = (List<Map<String, Object>>)DispatchServiceHelper.invokeBizService("scmc", "ccm",
					"CreditService", "checkSupLineOp",
					new Object[] { billArray, creditEntryLineIdList, credit_entry_key, getOperateKey(), new HashMap<>() });
		}
		else
		{
			resultList = (List<Map<String, Object>>)DispatchServiceHelper.invokeBizService("scmc", "ccm",
					"CreditService", "check", new Object[] { billArray, getOperateKey() });
		}
		return resultList;
	}
     
	/**
	 * 信控拓展校验处理类：获取已登记的处理类名称
	 */
    private String getExtCheckHandlerName()
    {
        // A null or empty name returned here means no extension handler, and validate falls back
        // to the default messaging.
        return (String)DispatchServiceHelper.invokeBizService(
                        "scmc", "ccm","CreditService", "getExtCheckHandlerName",new Object[]{});
    }
    
    /**
     * 信控拓展校验处理类：实例化，转换类型，并返回
     * @param className   类的全路径
     */
    private CheckResultHandler getExtCheckResultHandler(String className)
    {
        try
        {
            // The handler is created by reflection from the full class name returned by the credit
            // service.
            Object pluginClassObj = TypesContainer.createInstance(className);
            if(!(pluginClassObj instanceof CheckResultHandler))
            {
                return null;
            }
            
            return (CheckResultHandler)pluginClassObj;
        }
        catch(Exception e)
        {
            throw new RuntimeException(e);
        }
    } 
}
