/*
 * Validates the selected bills before batch tax calculation. validate groups the bills by the id
 * of their tax organization. For each organization with tracing tax enabled, it checks bill
 * status, required tax-calculation factors and the company's taxpayer type. For any other
 * organization, it flags each bill as lacking a reference-entity configuration. Problems are
 * reported per bill through addMessage. The exception is a bill type without a tax organization
 * field, which aborts validation with a KDBizException.
 */
package kd.bos.ext.scmc.taxc.validator;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.ext.scmc.taxc.servicehelper.TradingTaxCalcHelper;
import kd.bos.ext.scmc.taxc.servicehelper.TradingTaxServiceHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

public class TaxBatchCalcValidator extends AbstractValidator {
    private static final Log log = LogFactory.getLog(TaxBatchCalcValidator.class);

    @Override
    public void validate() {
        String entityTypeName = this.entityKey;

        // Only the first selected bill is null-checked here. Its entity type is then used for the
        // factor and field checks of every group.
        ExtendedDataEntity entity = this.dataEntities[0];

        if (entity == null) {
            return;
        }

        DynamicObject bill = entity.getDataEntity();
        MainEntityType billEntityType = (MainEntityType) bill.getDataEntityType();
        // The tax organization field is looked up by entity name. An empty result throws for the
        // whole batch instead of flagging single bills.
        String orgSign = TradingTaxServiceHelper.getTaxOrgKey(entityTypeName);
        if (StringUtils.isNotEmpty(orgSign)) {
            // Bills whose data or tax organization is null are dropped from the grouping and so
            // receive no message from this validator.
            Map<Long, List<ExtendedDataEntity>> groupedByOrg = groupDataEntitiesByOrg(dataEntities, orgSign);

            if (null != groupedByOrg && !groupedByOrg.isEmpty()) {
                // Each organization is checked separately. One batch can therefore mix bills
                // flagged for status or factors with bills flagged for a missing configuration.
                groupedByOrg.forEach((org, entityList) -> {
                    // 启用跟踪税时校验单据状态、计税要素和纳税人类型，否则提示维护引用实体配置
                    if (TradingTaxServiceHelper.isEnableTracingTax(org, entityTypeName, "msbd_tradingtaxrecord")) {
                        //启用跟踪税校验状态
                        if (!getOption().getVariables().containsKey("iscancelcheckstatus")
                                || !String.valueOf(true).equals(getOption().getVariables().get("iscancelcheckstatus"))) {
                            // The status check is skipped when the option variable
                            // iscancelcheckstatus equals the string "true", or when the bill type
                            // has no billstatus field. Otherwise every bill whose status is not
                            // "A" is flagged.
                            if (billEntityType.getAllFields().containsKey("billstatus")) {
                                String statusMsg = ResManager.loadKDString("“暂存”状态的单据才能使用该功能。", "SM-W-855437", "bos-ext-scmc");
                                for (ExtendedDataEntity dataEntity : entityList) {
                                    DynamicObject taxCalcBill = dataEntity.getDataEntity();
                                    if (!"A".equals(taxCalcBill.getString("billstatus"))) {
                                        this.addMessage(dataEntity, statusMsg);
                                    }
                                }
                            }
                        }
                        // The factor and taxpayer checks run whatever the status result was, so
                        // one bill can collect several messages.
                        checkCalcFactor(entityList, billEntityType);
                        // 纳税人类型校验
                        checkTaxEnable(entityList, entityTypeName, billEntityType);
                    } else {
                        entityList.forEach(dataEntity -> {
                            String orgName = dataEntity.getDataEntity().getDynamicObject(orgSign) == null ? "" :
                                    dataEntity.getDataEntity().getDynamicObject(orgSign).getString("name");
                            String orgMsg = ResManager.loadKDString("组织【{0}】无生效的“引用实体配置”，请先维护后再使用“计税”功能。", "SM-W-600620", "bos-ext-scmc", orgName);
                            this.addMessage(dataEntity, orgMsg);
                        });
                    }
                });
            }
        } else {
            String msg = ResManager.loadKDString("{0}在“计税服务启用”应用中无可用的记录，请先维护并启用后再使用计税功能。", "SM-D-413211",
                    "bos-ext-scmc", billEntityType.getDisplayName().getLocaleValue());

            throw new KDBizException(msg);
        }

    }

    /**
     * Flags each bill that leaves any required factor empty. item1 of the factor tuple holds
     * header fields, and item2 holds dotted entry fields split as entry key and field name. Both
     * are mapped to display names once. The message joins the missing names with a full-width
     * comma when the session language is zh_CN, and with an ASCII comma otherwise.
     */
    private void checkCalcFactor(List<ExtendedDataEntity> dataEntityList, MainEntityType billEntityType) {
        boolean isCN = "zh_CN".equals(RequestContext.get().getLang().toString());
        Tuple<Set<String>, Set<String>> factors_mustInput = TradingTaxCalcHelper.getAllTaxCalcFactor(billEntityType);
        //根据现有的要素列表获得要素的全路径名称map:要素字段，全名称
        Map<String, String> factors_name_map = new HashMap<>();
        if (factors_mustInput.item1.size() > 0) {
            factors_mustInput.item1.forEach((String factor) -> {
                String factors_name = TradingTaxServiceHelper.getPropFullName(factor, billEntityType);
                factors_name_map.put(factor, factors_name);
            });
        }
        //获取分录标识
        Map<String, String> taxEntryKeyRec = new HashMap<>();
        if (factors_mustInput.item2.size() > 0) {
            factors_mustInput.item2.forEach((String factor) -> {
                String factors_name = TradingTaxServiceHelper.getPropFullName(factor, billEntityType);
                factors_name_map.put(factor, factors_name);
                String[] splits = factor.split("\\.");
                if (splits.length > 1) {
                    // Only one entry key is kept, and each dotted factor overwrites it, so every
                    // entry factor is read from the same entry collection.
                    taxEntryKeyRec.put("taxEntryKey", splits[0]);
                }
            });
        }

        String taxEntryKey = taxEntryKeyRec.get("taxEntryKey");

        for (ExtendedDataEntity dataEntity : dataEntityList) {
            DynamicObject taxCalcBill = dataEntity.getDataEntity();

            //判断是否所有的要素均填写完毕，必须为非空字符串等
            Set<String> factors_names_mustInput = new HashSet<>();
            if (null != factors_mustInput.item1) {
                factors_mustInput.item1.forEach(factor -> {
                    // A header factor counts as missing only when its value is null or an empty
                    // string. Non-string values such as a zero amount pass.
                    if (null == taxCalcBill.get(factor)
                            || (taxCalcBill.get(factor) instanceof String)
                            && StringUtils.isEmpty(taxCalcBill.getString(factor))) {
                        factors_names_mustInput.add(factors_name_map.get(factor));
                    }
                });
            }

            // Entry factors are checked only when an entry key was found and the bill has at least
            // one entry row.
            if ((StringUtils.isNotEmpty(taxEntryKey)) && null != factors_mustInput.item2) {
                DynamicObjectCollection taxEntrys = taxCalcBill.getDynamicObjectCollection(taxEntryKey);
                AtomicBoolean isBreak = new AtomicBoolean(false);
                if (taxEntrys != null && taxEntrys.size() > 0) {
                    // Missing names gather in a set, so a factor that is empty on several rows is
                    // listed once. When the set holds more than 3 names, header names included,
                    // the scan stops after the current row. For example, with 2 header names
                    // missing, 2 more from the first row end the scan.
                    for (DynamicObject taxEntry : taxEntrys) {
                        factors_mustInput.item2.forEach(factor -> {
                            String[] splits = factor.split("\\.");
                            if ((splits.length > 1)
                                    && (null == taxEntry.get(splits[1])
                                    || (taxEntry.get(splits[1]) instanceof String)
                                    && StringUtils.isEmpty(taxEntry.getString(splits[1])))) {
                                factors_names_mustInput.add(factors_name_map.get(factor));
                                if (factors_names_mustInput.size() > 3) {
                                    isBreak.set(true);
                                }
                            }
                        });
                        if (isBreak.get()) break;
                    }
                }
            }

            //有未填写的要素时添加提示
            if (factors_names_mustInput.size() > 0) {
                String lackFactorNames = "";
                if (isCN) {
                    lackFactorNames = String.join("，", factors_names_mustInput);
                } else {
                    lackFactorNames = String.join(",", factors_names_mustInput);
                }
                String msg = ResManager.loadKDString("填写完整计税要素【{0}】的单据才能进行计税操作。", "SM-W-811553",
                        "bos-ext-scmc", lackFactorNames);
                this.addMessage(dataEntity, msg);
            }
        }
    }


    /**
     * 校验纳税人类型不能为空
     */
    protected void checkTaxEnable(List<ExtendedDataEntity> dataEntityList, String entityKey, MainEntityType billEntityType) {
        // Reports bills whose tax organization's company has an empty taxpayer type. The
        // organization field is looked up again and must exist on the bill type, otherwise only a
        // log entry is written.
        if (dataEntityList == null || dataEntityList.size() == 0) {
            return;
        }

        //首先找到该单据的计税组织字段
        String orgSign = TradingTaxServiceHelper.getTaxOrgKey(entityKey);
        if (StringUtils.isNotEmpty(orgSign) && billEntityType.getAllFields().containsKey(orgSign)) {
            Set<Long> orgIds = new HashSet<>();
            for (ExtendedDataEntity dataEntity : dataEntityList) {
                DynamicObject taxCalcBill = dataEntity.getDataEntity();
                DynamicObject taxOrg = taxCalcBill.getDynamicObject(orgSign);
                if (taxOrg != null) {
                    orgIds.add(taxOrg.getLong("id"));
                }
            }
            if (!orgIds.isEmpty()) {
                // A single lookup covers all distinct organization ids. Bills whose organization
                // has no company in the result get no message.
                Map<Long, DynamicObject> companyByTaxOrgIds = TradingTaxServiceHelper.getCompanyByTaxOrgIds(orgIds);
                if (!companyByTaxOrgIds.isEmpty()) {
                    for (ExtendedDataEntity dataEntity : dataEntityList) {
                        DynamicObject taxCalcBill = dataEntity.getDataEntity();
                        DynamicObject taxOrg = taxCalcBill.getDynamicObject(orgSign);
                        if (taxOrg != null) {
                            DynamicObject company = companyByTaxOrgIds.get(taxOrg.getLong("id"));
                            if (company != null) {
                                String taxpayerType = company.getString("taxpayertype");
                                String name = company.getString("name");
                                if (StringUtils.isEmpty(taxpayerType)) {
                                    String msg = ResManager.loadKDString("核算组织{0}的纳税人类型为空，请先维护。", "SM-W-481240", "bos-ext-scmc", name);
                                    this.addMessage(dataEntity, msg);
                                }
                            }
                        }
                    }
                }
            } else {
                log.info("未找到计税组织");
            }
        } else {
            log.info("未找到计税组织字段");
        }
    }

    /**
     * 将单据以计税组织分组
     */
    private Map<Long, List<ExtendedDataEntity>> groupDataEntitiesByOrg(ExtendedDataEntity[] dataEntities, String orgSign) {
        // Returns an immutable empty map for a missing or empty array or an empty field name.
        if (dataEntities == null || dataEntities.length == 0 || StringUtils.isEmpty(orgSign)) {
            return Collections.emptyMap();
        }

        // Collectors.groupingBy keys the groups by organization id, and the resulting map does not
        // keep the organizations in input order.
        return Arrays.stream(dataEntities)
                .filter(entity -> {
                    return entity != null
                            && entity.getDataEntity() != null
                            && entity.getDataEntity().getDynamicObject(orgSign) != null;
                })
                .collect(Collectors.groupingBy(
                        entity -> entity.getDataEntity().getDynamicObject(orgSign).getLong("id")
                ));
    }
}
