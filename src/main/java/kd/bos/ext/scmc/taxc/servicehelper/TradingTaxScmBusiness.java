/*
 * Works out trading-tax amounts for the material rows of a bill. wholeCalTaxAmountService handles
 * every row of a bill and partCalTaxAmountService handles one row. Both look up a row's
 * tracing-tax record by the row's primary key and pass the record's "tradingtaxrentry" lines to
 * calTaxAmount. For each line, calTaxAmount resolves the tax code. When the code's formula belongs
 * to this bill type, it gathers the parameter values, evaluates the formula, splits the tax into
 * deductible and non-deductible parts and rounds to the currency's amount precision. Exceptions
 * are logged, and the results built up to that point are returned.
 */
package kd.bos.ext.scmc.taxc.servicehelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.ext.taxc.trading.service.BillRegisterService;
import kd.bos.ext.taxc.trading.service.TaxCalculateFormulaService;
import kd.bos.ext.taxc.trading.service.TaxCodeService;
import kd.bos.ext.taxc.trading.service.TaxcCalculateFormulaGetValueService;
import kd.bos.ext.taxc.trading.service.impl.BillRegisterServiceImpl;
import kd.bos.ext.taxc.trading.service.impl.TaxCalculateFormulaServiceImpl;
import kd.bos.ext.taxc.trading.service.impl.TaxCodeServiceImpl;
import kd.bos.ext.taxc.trading.service.impl.TaxcCalculateFormulaGetValueServiceImpl;
import kd.bos.ext.taxc.trading.util.DevLogUtils;
import kd.bos.ext.taxc.trading.vo.BillTaxcLineConfigVo;
import kd.bos.ext.taxc.trading.vo.CalFormulaVo;
import kd.bos.ext.taxc.vo.TaxAmountLineVo;
import kd.bos.ext.taxc.vo.TaxAmountMaterialLineVo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class TradingTaxScmBusiness {
    private static Log logger = LogFactory.getLog(TradingTaxScmBusiness.class);

    /**
     * Each helper below is created directly from its implementation class, once for each
     * TradingTaxScmBusiness instance.
     */
    private BillRegisterService billRegisterService = new BillRegisterServiceImpl();

    private TaxcCalculateFormulaGetValueService taxcCalculateFormulaGetValueService = new TaxcCalculateFormulaGetValueServiceImpl();

    private TaxCodeService taxCodeService = new TaxCodeServiceImpl();

    private TaxCalculateFormulaService taxCalculateFormulaService = new TaxCalculateFormulaServiceImpl();
    private DevLogUtils devLogUtils = new DevLogUtils(logger);
    /**
     * 全量更新物料分录及税额
     */
    public List<TaxAmountMaterialLineVo> wholeCalTaxAmountService(BillTaxcLineConfigVo billTaxcLineConfigVo,
                                                                  DynamicObject dos,
                                                                  Tuple<Map<Object, DynamicObject>, List<Long>> result) {

        devLogUtils.writeTaxcLineInfoLog("TradingTax-taxline cal-wholeCalTaxAmountService: billTaxcLineConfigVo:" + billTaxcLineConfigVo);

        // Returns an empty list, without reading any material rows, when there is no line
        // configuration, no tax-code id list in result.item2, or no tracing-tax records in
        // result.item1. The records in result.item1 are keyed by the material row's primary key.
        if ((null == billTaxcLineConfigVo) || (null == result.item2) || (result.item1.size() <= 0)) {
            return new ArrayList<>();
        }
        DynamicObjectCollection materDynamicObjectList = billRegisterService.getMaterDynamicObject(billTaxcLineConfigVo, dos);

        // One entry per material row, null where the row has no tax record, so positions match the rows.
        List<TaxAmountMaterialLineVo> materialLineVoList = new ArrayList<>(materDynamicObjectList.size());
        try {
            // Tax codes are queried once for all ids in result.item2, and their formulas are
            // parsed once into a map keyed by formula id, so every row reuses the same maps.
            // taxcCodeMap must hold every tax code referenced by the record lines, because
            // calTaxAmount reads the loaded codes from it by id.
            Map<Long, DynamicObject> taxcCodeMap = taxCodeService.queryTaxcCode(result.item2, billTaxcLineConfigVo);
            Map<Long, CalFormulaVo> calFormulaMap = taxcCalculateFormulaGetValueService.getTaxCodeCalFormulaMap(taxcCodeMap.values().toArray(new DynamicObject[]{}));
            for (int j = 0; j < materDynamicObjectList.size(); j++) {
                DynamicObject materDynamicObject = materDynamicObjectList.get(j);
                // Rows are matched to records through the row's primary key, so a row whose key is
                // absent from result.item1 gets a null entry.
                DynamicObject tradingTaxRecord = result.item1.get(materDynamicObject.getPkValue());

                if (tradingTaxRecord != null) {
                    DynamicObjectCollection taxCollection = tradingTaxRecord.getDynamicObjectCollection("tradingtaxrentry");
                    List<TaxAmountLineVo> lineVoList = calTaxAmount(taxcCodeMap, dos, materDynamicObject, taxCollection, calFormulaMap);

                    TaxAmountMaterialLineVo materialLineVo = new TaxAmountMaterialLineVo(lineVoList);
                    materialLineVoList.add(materialLineVo);
                } else {
                    materialLineVoList.add(null);
                }
            }
        } catch (Exception e) {
            // Any exception ends the loop. The list returned then holds entries only for the rows
            // handled before the failure, so it can be shorter than the row collection.
            logger.error("TradingTax-taxline cal-wholeCalTaxAmountService: e:", e);
        }
        return materialLineVoList;
    }

    /**
     * 部分更新物料分录及税额信息
     */
    public List<TaxAmountLineVo> partCalTaxAmountService(BillTaxcLineConfigVo billTaxcLineConfigVo,
                                                         Map<Long, DynamicObject> taxcCodeMap,
                                                         DynamicObject dos,
                                                         DynamicObject materDynamicObject,
                                                         Map<Object, DynamicObject> tracingTaxRecordMap) {

        // Returns an empty list when there is no configuration, no tax codes or no records. A
        // missing record for this particular row also leaves the list empty below.
        if ((null == billTaxcLineConfigVo) || (taxcCodeMap.size() <= 0) || (tracingTaxRecordMap.size() <= 0)) {
            return new ArrayList<>();
        }

        List<TaxAmountLineVo> lineVoList = new ArrayList<>();
        try {
            DynamicObject tradingTaxRecord = tracingTaxRecordMap.get(materDynamicObject.getPkValue());
            if (tradingTaxRecord != null) {
                DynamicObjectCollection taxCollection = tradingTaxRecord.getDynamicObjectCollection("tradingtaxrentry");

                // Unlike the whole-bill path, the formula map is parsed again on every call from
                // the caller's tax-code map.
                Map<Long, CalFormulaVo> calFormulaMap = taxcCalculateFormulaGetValueService.getTaxCodeCalFormulaMap(taxcCodeMap.values().toArray(new DynamicObject[]{}));
                lineVoList.addAll(calTaxAmount(taxcCodeMap, dos, materDynamicObject, taxCollection, calFormulaMap));
            }
        } catch (Exception e) {
            // addAll runs only after calTaxAmount returns, so on an exception the list comes back
            // empty.
            logger.error("TradingTax-taxline cal-partCalTaxAmountService: e:", e);
        }
        return lineVoList;
    }

    /**
     * 计算税额
     */
    private List<TaxAmountLineVo> calTaxAmount(Map<Long, DynamicObject> taxcCodeMap,
                                               DynamicObject dos,
                                               DynamicObject materDynamicObject,
                                               DynamicObjectCollection taxCollection,
                                               Map<Long, CalFormulaVo> calFormulaMap) {
        // Produces one entry per record line, in line order, but only when the bill's entity type
        // is a BillEntityType. For any other type the list stays empty.
        List<TaxAmountLineVo> lineVoList = new ArrayList(taxCollection.size());
        // One map is shared by all lines of this material row and passed to every calTaxLine and
        // getCalFormulaValue call. Whatever an earlier line's calculation stores in it is
        // therefore visible to the later lines.
        Map<String, BigDecimal> taxTypeValueMap = new HashMap<>();
        if (dos.getDataEntityType() instanceof BillEntityType) {
            BillEntityType billEntityType = (BillEntityType) dos.getDataEntityType();
            // Resolved once per row. It names the bill field holding the currency whose precision
            // setAmountScale applies.
            String currencyField = TradingTaxServiceHelper.getCurrencyField(billEntityType);
            for (int i = 0; i < taxCollection.size(); i++) {
                DynamicObject taxLine = taxCollection.get(i);
                DynamicObject taxCode = taxLine.getDynamicObject("taxcode");
                if (taxCode == null) {
                    // A line without a tax code is calculated with no formula, tax type 0 and no
                    // parameters. It skips deduction and rounding.
                    TaxAmountLineVo taxAmountLineVo = new TaxAmountLineVo(taxCalculateFormulaService.calTaxLine(null, 0L, taxTypeValueMap, new HashMap<>()));
                    lineVoList.add(taxAmountLineVo);
                } else {
                    // Replaces the line's reference with the fully loaded code from taxcCodeMap,
                    // which supplies the formula, tax type and deduction fields read below.
                    taxCode = taxcCodeMap.get(taxCode.getLong("id"));

                    devLogUtils.writeTaxcLineInfoLog("TradingTax-taxline cal-calTaxAmount: taxCode:" + taxCode.getString("number"));
                    String billNumber = taxCode.getString("caltaxformula.bill.number");
                    devLogUtils.writeTaxcLineInfoLog("TradingTax-taxline cal-calTaxAmount: billNumber:" + billNumber);
                    Long taxTypeId = taxCode.getLong("taxtype.id");
                    devLogUtils.writeTaxcLineInfoLog("TradingTax-taxline cal-calTaxAmount: taxTypeId:" + taxTypeId);
                    // The comparison with the entity name ignores case. On a mismatch the line is
                    // still calculated with its tax type, but with no formula or parameters, and
                    // neither deduction nor rounding is applied.
                    if (!dos.getDataEntityType().getName().equalsIgnoreCase(billNumber)) {
                        //公式不属于当前单据时，不按公式计算
                        TaxAmountLineVo taxAmountLineVo = new TaxAmountLineVo(taxCalculateFormulaService.calTaxLine(null, taxTypeId, taxTypeValueMap, new HashMap<>()));
                        lineVoList.add(taxAmountLineVo);
                    } else {
                        // The formula id keys into calFormulaMap. A formula absent from that map
                        // reaches getCalFormulaValue and calTaxLine as null.
                        Long formulaId = taxCode.getLong("caltaxformula.id");
                        devLogUtils.writeTaxcLineInfoLog("TradingTax-taxline cal-calTaxAmount: formulaId:" + formulaId);
                        //解析公式值(将公式转换为结构化的数据)
                        CalFormulaVo calFormulaVo = calFormulaMap.get(formulaId);
                        devLogUtils.writeTaxcLineInfoLog("TradingTax-taxline cal-calTaxAmount: calFormulaVo:" + calFormulaVo);
                        //获取公式相关参数的值
                        Map<String, Object> params = taxcCalculateFormulaGetValueService.getCalFormulaValue(dos, materDynamicObject, taxLine, calFormulaVo, taxTypeValueMap);
                        //计算税额
                        TaxAmountLineVo taxAmountLineVo = new TaxAmountLineVo(taxCalculateFormulaService.calTaxLine(calFormulaVo, taxTypeId, taxTypeValueMap, params));
                        /* 可扣税率 与 可抵扣税额 使用可抵扣税额字段做算法，可抵扣税额在税码中有设置*/
                        calDeductibleTaxAmount(taxAmountLineVo, taxCode);
                        //金额处理
                        setAmountScale(dos, currencyField, taxAmountLineVo);
                        // Deduction has been applied to the unrounded tax and both amounts have
                        // then been rounded, so the logged values are final.
                        devLogUtils.writeTaxcLineInfoLog("TradingTax-taxline cal-calTaxAmount: taxAmountLineVo:" + taxAmountLineVo);
                        lineVoList.add(taxAmountLineVo);
                    }
                }
            }
        }
        return lineVoList;
    }

    /**
     * Rounds the tax and deductible amounts HALF_UP to the currency's amtprecision, and null
     * amounts become zero. It keeps 4 places when the field name is empty, the currency is unset
     * or reading the precision throws. The non-deductible amount is recomputed from the rounded
     * values. For example, at precision 2, a tax of 12.345 becomes 12.35 and a deductible amount
     * of 7.404 becomes 7.40, leaving 4.95.
     */
    private int setAmountScale(DynamicObject dos, String currencyField, TaxAmountLineVo taxAmountLineVo) {
        int settleAmtPrecision = 4;
        try {
            if (StringUtils.isNotEmpty(currencyField)) {
                DynamicObject currency = dos.getDynamicObject(currencyField);
                if (currency != null) {
                    settleAmtPrecision = currency.getInt("amtprecision");
                }
            }
        } catch (Exception e) {
            logger.info("currency not include amtprecision info");
        }

        //金额处理
        taxAmountLineVo.setTaxAmount((taxAmountLineVo.getTaxAmount() != null) ? taxAmountLineVo.getTaxAmount().setScale(settleAmtPrecision, RoundingMode.HALF_UP) : BigDecimal.ZERO);
        taxAmountLineVo.setDeductibleTaxAmount((taxAmountLineVo.getDeductibleTaxAmount() != null) ? taxAmountLineVo.getDeductibleTaxAmount().setScale(settleAmtPrecision, RoundingMode.HALF_UP) : BigDecimal.ZERO);
        taxAmountLineVo.setNonDeductibleTaxAmount(taxAmountLineVo.getTaxAmount().subtract(taxAmountLineVo.getDeductibleTaxAmount()));
        return settleAmtPrecision;
    }

    /**
     * Applies only to codes flagged deductible that have a non-empty deductionrate. The deductible
     * amount is the tax multiplied by the rate as stored, so a rate of 0.6 on a tax of 100 gives
     * 60.0 and leaves 40.0 non-deductible. Otherwise the amounts from calTaxLine stay as they are.
     */
    private void calDeductibleTaxAmount(TaxAmountLineVo taxAmountLineVo, DynamicObject taxCode) {
        if (taxCode.getBoolean("deductible")) {
            if (!StringUtils.isEmpty(taxCode.getString("deductionrate"))) {
                BigDecimal deductibleTaxAmount = taxAmountLineVo.getTaxAmount().multiply(taxCode.getBigDecimal("deductionrate"));
                taxAmountLineVo.setDeductibleTaxAmount(deductibleTaxAmount);
                taxAmountLineVo.setNonDeductibleTaxAmount(taxAmountLineVo.getTaxAmount().subtract(taxAmountLineVo.getDeductibleTaxAmount()));
            }
        }
    }
}
