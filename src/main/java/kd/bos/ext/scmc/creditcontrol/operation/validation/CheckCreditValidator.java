/*
 * Runs a credit check on a batch of bills before an operation goes ahead. validate unwraps the
 * bills and calls the remote CreditService, either per bill or per entry line depending on
 * CreditUtils.supportedLineOp. It then passes the result maps, keyed by "success", "billno",
 * "messageType" and "message", either to an extension handler whose class name the service
 * supplies or to defaultAddMessage. addWarningMessage and addErrorMessage are public so that the
 * extension handler, which receives this validator, can post messages itself.
 */
package kd.bos.ext.scmc.creditcontrol.operation.validation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.ext.scmc.creditcontrol.operation.CreditUtils;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 信用校验器 <br>
 * 1.调用信用服务组件，进行动态信用校验<br>
 * 2.调用信用服务组件扩展信用校验<br>
 */
public class CheckCreditValidator extends AbstractValidator {
  /**
   * 执行校验
   */
   public void validate() {
    //获取处理对象
    int billSize = dataEntities.length;
    // The array keeps the order of dataEntities, so index i in billArray is the same bill as
    // dataEntities[i].
    DynamicObject[] billArray = new DynamicObject[billSize];
    for (int i = 0; i < billSize; i++) {
      billArray[i] = dataEntities[i].getDataEntity();
    }

    //调用信用服务组件，进行动态信用校验
    List<Map<String, Object>> invokeCreditCheckResultList = invokeCreditCheck(billArray);

    //设计扩展点，调用信用服务组件扩展信用校验
    String checkExtClassName = getExtCheckHandlerName();
    if (StringUtils.isNotEmpty(checkExtClassName)) {
      CheckResultHandler extCheckResultHandler = getExtCheckResultHandler(checkExtClassName);
      if (extCheckResultHandler == null) {
        defaultAddMessage(invokeCreditCheckResultList);
      } else {
        // The extension handler gets the raw results, the extended entities and this validator,
        // and the default messages are not added in this branch.
        extCheckResultHandler.handle(invokeCreditCheckResultList, dataEntities, this);
      }
    } else {
      defaultAddMessage(invokeCreditCheckResultList);
    }
  }

  /**
   * 默认信用校验反馈消息处理<br>
   *
   * 1.没有配置扩展服务时，默认调用
   * 2.配置扩展服务，但扩展服务不满足要求时，默认调用
   * @param invokeCreditCheckResultList
   */
  private void defaultAddMessage(List<Map<String, Object>> invokeCreditCheckResultList){
    for (ExtendedDataEntity dt : dataEntities) {

      //默认使用单据号码作为校验信息反馈键值。
      //单据没有单据编码属性时，使用单据Id
      DynamicObjectType dot = dt.getDataEntity().getDynamicObjectType();
      // The match key is billno when the type has that property, else the primary key as text: a
      // bill with no billno and pk 1001 matches results whose "billno" is "1001".
      String billno = dot.getProperty("billno")!=null?dt.getDataEntity().getString("billno"):String.valueOf(dt.getDataEntity().getPkValue());
      // Every bill scans the whole result list, so one bill can collect several messages, one per
      // failing result that carries its key.
      for (Map<String, Object> result : invokeCreditCheckResultList) {
        Boolean success = (Boolean) result.get("success");
        //如果出现校验不通过的情况
        if (!success && billno.equals(result.get("billno"))) {

          // The "norefresh" feedback is only set when at least one failing result matches a bill;
          // a clean batch leaves it untouched.
          Map<String, String> cusParam = new HashMap<String, String>(1);
          cusParam.put("norefresh", "true");
          this.getValidateResult().setFeedbackCusOpData(cusParam);
          // Only the exact type "warning" gives a warning; any other or missing messageType is
          // reported as an error.
          if ("warning".equals(result.get("messageType"))) {
            super.addWarningMessage(dt, (String) result.get("message"));
          } else {
            super.addErrorMessage(dt, (String) result.get("message"));
          }
        }
      }
    }
  }

  /***
   * 公开给扩展校验结果处理器调用
   * @param dataEntity
   * @param tipMsg
   */
  @Override
  public void addWarningMessage(ExtendedDataEntity dataEntity, String tipMsg) {
    super.addWarningMessage(dataEntity, tipMsg);
  }

  /***
   * 公开给扩展校验结果处理器调用
   * @param dataEntity
   * @param tipMsg
   */
  @Override
  public void addErrorMessage(ExtendedDataEntity dataEntity, String tipMsg) {
    super.addErrorMessage(dataEntity, tipMsg);
  }

  /**
   * 调用信用服务组件进行动态信用校验<br>
   * 1.不支持行级操作时，调用单据级动态信用校验服务<br>
   * 2.支持行级操作时，调用行级动态信用校验服务<br>
   *
   * @param billArray 单据数组集
   * @return 信用检查结果
   */
  @SuppressWarnings("unchecked")
  private List<Map<String, Object>> invokeCreditCheck(DynamicObject[] billArray) {

    List<Map<String, Object>> resultList = null;
    if (CreditUtils.supportedLineOp()) {
      //处理行级动态信用模式逻辑
      List<Long> creditEntryLineIdList = new ArrayList<Long>(16);//行级分录行Id
      // CreditEntryPKS is a comma-separated id list, e.g. "11,12" becomes [11, 12]; when it is
      // missing or empty the service gets an empty list.
      String credit_entry_pks = this.getOption().getVariableValue("CreditEntryPKS", "");
      String credit_entry_key = this.getOption().getVariableValue("CreditEntryKey", "");
      if (StringUtils.isNotEmpty(credit_entry_pks)) {
        String[] creditEntryLineIdArray = credit_entry_pks.split(",");

        for (String creditEntryLineId : creditEntryLineIdArray) {
          // A piece that is not a plain number, such as " 12" with a space, throws
          // NumberFormatException and stops the validation.
          creditEntryLineIdList.add(Long.parseLong(creditEntryLineId));
        }
      }

      //调用服务方法
      resultList = (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService("scmc", "ccm","CreditService","checkSupLineOp",
        new Object[]{billArray,//单据数据包数据
          creditEntryLineIdList,//分录行pk集
          credit_entry_key,//分录标识 = ENTRYKEY
          this.getOperateKey(),//操作编码
          new HashMap<String, Object>()//扩展参数
        });
    } else {
      //处理单据级模式逻辑

      //调用服务方法
      resultList = (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService("scmc","ccm", "CreditService","check",
        new Object[]{billArray, // 单据数据包
          this.getOperateKey()});// 操作
    }
      return resultList;
    }


      /**
       * 获取扩展校验服务类名称
       *
       * @return 扩展类名称
       */
  private String getExtCheckHandlerName() {
    // The handler name is fetched from the service on each validate call; nothing is cached here.
    return (String) DispatchServiceHelper.invokeBizService("scmc","ccm", "CreditService","getExtCheckHandlerName",
                                                                 new Object[]{});
  }

  /**
   * 获取扩展校验结果处理器，类型不符时返回null
   *
   * @param className
   */
  private CheckResultHandler getExtCheckResultHandler(String className) {
    try {
      // Any failure while creating the instance is rethrown as a RuntimeException, while a wrong
      // type only returns null and falls back to the default messages.
      Object pluginClassObj = TypesContainer.createInstance(className);
      if (!(pluginClassObj instanceof CheckResultHandler)) {
        return null;
      }
      return (CheckResultHandler) pluginClassObj;
    } catch (Exception e) {
            throw  new RuntimeException(e);
    }
  }

}
