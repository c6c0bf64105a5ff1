/*
 * Builds trading-tax record objects of type "msbd_tradingtaxrecord" for the rows of a bill's tax
 * entry, fills in each record's tax lines and amounts, and lists the bill field paths that tax
 * calculation reads. The whole-bill path goes through billTaxService, setCodeValue and
 * setLineValue, while the per-row paths go through billPartTaxService, setSingleRowCodeValue,
 * billPartTaxAmountService and setSingleLineValue. In each path TradingTaxBusiness first gives the
 * tax codes, then record objects are built, then TradingTaxScmBusiness computes the amounts, and
 * last the amounts are written back onto the records. Records are keyed by the primary key of
 * their tax entry row. Amounts are matched to tax lines only by position, so a record's tax lines
 * must be in the same order and number as the amount list. getAllTaxCalcProperties and
 * getAllTaxCalcFactor read the tax interface, formula and bill tax configs and gather dotted field
 * keys through addWhole and addCurrent.
 */
package kd.bos.ext.scmc.taxc.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.ext.scmc.taxc.TaxCalcTypeEnum;
import kd.bos.ext.scmc.taxc.TaxSourceEnum;
import kd.bos.ext.taxc.trading.business.TradingTaxBusiness;
import kd.bos.ext.taxc.trading.service.TaxCodeService;
import kd.bos.ext.taxc.trading.service.impl.TaxCodeServiceImpl;
import kd.bos.ext.taxc.trading.util.FilterUtils;
import kd.bos.ext.taxc.trading.vo.BillTaxcCodeConfigVo;
import kd.bos.ext.taxc.trading.vo.BillTaxcLineConfigVo;
import kd.bos.ext.taxc.trading.vo.TaxcResultVo;
import kd.bos.ext.taxc.vo.TaxAmountLineVo;
import kd.bos.ext.taxc.vo.TaxAmountMaterialLineVo;
import kd.bos.ext.taxc.vo.TaxLineVo;
import kd.bos.ext.taxc.vo.TaxMaterialLineVo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Holds no state besides the logger; each public method creates new business objects through the
 * two factory methods, so no cache lasts from one call to the next.
 */
public class TradingTaxCalcHelper {
    private static Log logger = LogFactory.getLog(TradingTaxCalcHelper.class);

    /**
     * Collects records from all given bills into one map keyed by tax entry row pk, and putAll
     * lets a later bill replace an entry with the same key. Only dos[0] is used to find the entity
     * type, org key and currency field, so all bills in the array are read as that one type. The
     * array itself must be non-null because length is read at once. An empty array, a null first
     * element or a non-bill type returns an empty map.
     */
    public static  Map<Object, DynamicObject> billTaxService(DynamicObject [] dos){
        TradingTaxScmBusiness tradingTaxScmBusiness=getTradingTaxScmBusiness();
        TradingTaxBusiness tradingTaxBusiness=getTradingTaxBusiness();
        Map<Object,DynamicObject > totalResult=new HashMap<>();
        if(dos.length>0 && dos[0]!=null && dos[0].getDataEntityType() instanceof BillEntityType) {
            BillEntityType billEntityType = (BillEntityType) dos[0].getDataEntityType();
            String currencyField = TradingTaxServiceHelper.getCurrencyField(billEntityType);
            logger.info("待生成税金单据数"+dos.length);
            //获取org
            String orgSign = TradingTaxServiceHelper.getTaxOrgKey(dos[0].getDataEntityType().getName());
            // Both the org field key and the currency field are needed; if either is missing, no
            // bill is processed and the result stays empty.
            if (StringUtils.isNotEmpty(orgSign) && StringUtils.isNotEmpty(currencyField)) {
                for (DynamicObject d : dos) {
                    //先取计税码配置
                    BillTaxcCodeConfigVo billTaxcCodeConfigVo = tradingTaxBusiness.queryBillTaxcCodeConfigVo(d);
                    if (null != billTaxcCodeConfigVo) {
                        //取计税行配置
                        BillTaxcLineConfigVo billTaxcLineConfigVo = tradingTaxBusiness.queryBillTaxcLineConfigVo(d);
                        if (null != billTaxcLineConfigVo) {
                            // The order matters: tax codes are computed first, then records are
                            // built from them, and the amount calculation is given both the record
                            // map and the collected tax code ids in result.
                            TaxcResultVo taxcResultVo = tradingTaxBusiness.tradingTaxCalService(d, billTaxcCodeConfigVo, billTaxcLineConfigVo);
                            Tuple<Map<Object, DynamicObject>,List<Long>> result=setCodeValue(taxcResultVo,d,orgSign);
                            List<TaxAmountMaterialLineVo> materialLineList= tradingTaxScmBusiness.wholeCalTaxAmountService(billTaxcLineConfigVo,d,result);//计算税金
                            // setLineValue writes the amounts into the records held in
                            // result.item1 in place, so those same objects must be the ones merged
                            // into totalResult afterwards.
                            setLineValue(materialLineList,d,billTaxcLineConfigVo,result.item1);//赋值
                            totalResult.putAll(result.item1);
                        } else {
                            logger.info("计税税行配置不存在！");
                        }
                    } else {
                        logger.info("计税税码配置不存在！");
                    }
                }
            }
        }
        return totalResult;
    }

    /**
     * Pairs the tax entry rows with the tax-code list by index j, and does so only when the two
     * lists have the same length and a currency field exists; otherwise it returns an empty map
     * and list, and setLineValue then does nothing because the map is empty. Rows whose material
     * line has no tax lines get no record. The id list gathers codes from every row, so it may
     * hold duplicates and nulls.
     */
    private static Tuple<Map<Object,DynamicObject >,List<Long>> setCodeValue(TaxcResultVo taxcResultVo,DynamicObject d,String orgSign){
        Map<Object,DynamicObject > tradingTaxRecordMap = new HashMap<>();
        List<Long> taxcCodeIds=new ArrayList<>();
        DynamicObjectCollection  docs  = d.getDynamicObjectCollection(taxcResultVo.getBillTaxcLineConfigVo().getTaxbillentrykey());
        List<TaxMaterialLineVo> taxCodeList=taxcResultVo.getTaxCode();
        BillEntityType billEntityType = (BillEntityType) d.getDataEntityType();
        String currencyField = TradingTaxServiceHelper.getCurrencyField(billEntityType);
        if(docs!=null && taxCodeList!=null && docs.size()==taxCodeList.size() && StringUtils.isNotEmpty(currencyField)){
            logger.info("计税税码对应分录数："+taxCodeList.size());
            for(int j=0;j<docs.size();j++){
                TaxMaterialLineVo materialLine=taxCodeList.get(j);
                if(materialLine!=null && materialLine.getTaxLineVos()!=null  && materialLine.getTaxLineVos().size()>0){
                    //增加计税主表取值
                    DynamicObject taxBillEntry=docs.get(j);
                    DynamicObject tradingTaxRecord=BusinessDataServiceHelper.newDynamicObject("msbd_tradingtaxrecord");
                    DynamicObject bizbillentity=BusinessDataServiceHelper.newDynamicObject("bos_entityobject");
                    bizbillentity.set("id",d.getDataEntityType().getName());
                    tradingTaxRecord.set("bizbillentity",bizbillentity);//单据FormId
                    // The record number is the bill number, an underscore and the 0-based row
                    // index, while bizbillentryseq is 1-based; for example, the third row of bill
                    // "B001" gives "B001_2" and a seq of 3.
                    tradingTaxRecord.set("billno",d.getString("billno") + "_" + j);
                    tradingTaxRecord.set("bizbillno",d.getString("billno"));//单据编号
                    tradingTaxRecord.set("taxcalcdate", TimeServiceHelper.now());//税金计算时间
                    tradingTaxRecord.set("bizbillid",d.getPkValue());//单据内码
                    tradingTaxRecord.set("bizbillentry",taxcResultVo.getBillTaxcLineConfigVo().getTaxbillentrykey());
                    tradingTaxRecord.set("bizbillentryseq",j+1);
                    tradingTaxRecord.set("bizbillentryid",taxBillEntry.getPkValue());
                    tradingTaxRecord.set("currency",d.getDynamicObject(currencyField));
                    tradingTaxRecord.set("org",d.getDynamicObject(orgSign));
                    // Each record gets a new global id at once, so it has a key of its own before
                    // it is saved anywhere.
                    tradingTaxRecord.set("id",DB.genGlobalLongId());
                    // setLineValue looks records up by this same row pk, so the key written here
                    // must match what it reads from the row.
                    tradingTaxRecordMap.put(taxBillEntry.getPkValue(),tradingTaxRecord);
                    DynamicObjectCollection tradingTaxEntry=tradingTaxRecord.getDynamicObjectCollection("tradingtaxrentry");//增加明细税行子单据
                    List<TaxLineVo> taxLineList=materialLine.getTaxLineVos();
                    logger.info("计税税码对应明细计税行数："+taxLineList.size());
                    for(int i=0;i<taxLineList.size();i++){
                        TaxLineVo taxLine=taxLineList.get(i);
                        if(null!=taxLine){
                            // The code is added to the id list even when it is null or zero,
                            // before the positive check below.
                            taxcCodeIds.add(taxLine.getTaxCode());
                            DynamicObject taxcLinedoc=tradingTaxEntry.addNew();
                            taxcLinedoc.set("id",DB.genGlobalLongId());
                            // Only a positive code sets a taxcode reference, so a null or zero
                            // code leaves the field empty. billPartTaxAmountService later skips
                            // tax lines whose taxcode is empty.
                            if(taxLine.getTaxCode()!=null && taxLine.getTaxCode()>0L){
                                // The base-data reference is a new object that carries only its
                                // id; no other fields of the tax code are loaded here.
                                DynamicObject bastax_taxcode=BusinessDataServiceHelper.newDynamicObject("bastax_taxcode");
                                bastax_taxcode.set("id",taxLine.getTaxCode());
                                taxcLinedoc.set("taxcode",bastax_taxcode);//税码
                            }
                            // The tax rate reference is set whatever the rate id is, including
                            // null, unlike the tax code above.
                            DynamicObject taxRate=BusinessDataServiceHelper.newDynamicObject("bd_taxrate");
                            taxRate.set("id",taxLine.getTaxRate());
                            taxcLinedoc.set("taxrateid",taxRate);//税率
                            taxcLinedoc.set("taxrate",taxLine.getTaxRatePercent());//税率
                            // Every tax line built here is marked with the calc tax source and the
                            // noadv calculation type.
                            taxcLinedoc.set("taxsource", TaxSourceEnum.calc.toString());
                            taxcLinedoc.set("taxcalcype", TaxCalcTypeEnum.noadv.toString());
                        }
                    }

                }
            }
        }
        return new Tuple<Map<Object,DynamicObject >,List<Long>>(tradingTaxRecordMap,taxcCodeIds);
    }

    /**
     * 计算单据的部分单据体
     * 清单的rowindex默认从0开始
     */
    public static  Map<Object, DynamicObject> billPartTaxService(DynamicObject doc, String[] rowIndex){

        // Each entry in rowIndex is parsed with Integer.parseInt and used as a 0-based position in
        // the tax entry. A non-numeric string throws NumberFormatException and an index out of
        // range fails in get. Unlike billTaxService, only the org key is checked here, and a
        // currency field name that may be empty is passed on as it is. The casts assume that doc
        // is a bill type.
        TradingTaxScmBusiness tradingTaxScmBusiness = getTradingTaxScmBusiness();

        TradingTaxBusiness tradingTaxBusiness = getTradingTaxBusiness();
        Map<Object,DynamicObject > totalResult = new HashMap<>();
        if(doc != null ) {
            String orgSign = TradingTaxServiceHelper.getTaxOrgKey(doc.getDataEntityType().getName());
            BillEntityType billEntityType = (BillEntityType) doc.getDataEntityType();
            String currencyField = TradingTaxServiceHelper.getCurrencyField(billEntityType);
            if (StringUtils.isNotEmpty(orgSign)) {
                //先取计税码配置
                BillTaxcCodeConfigVo billTaxcCodeConfigVo = tradingTaxBusiness.queryBillTaxcCodeConfigVo(doc);
                if (null != billTaxcCodeConfigVo) {
                    //取计税行配置
                    BillTaxcLineConfigVo billTaxcLineConfigVo = tradingTaxBusiness.queryBillTaxcLineConfigVo(doc);
                    // A non-empty tax entry key is also needed, because the rows are read from
                    // that entry collection below.
                    if (null != billTaxcLineConfigVo && StringUtils.isNotEmpty(billTaxcLineConfigVo.getTaxbillentrykey())){

                        TaxCodeService taxCodeService = new TaxCodeServiceImpl();

                        // Primary keys are made for the bill and for every tax entry row before
                        // any record is built, because records copy the bill pk and are keyed by
                        // the row pk.
                        TradingTaxServiceHelper.genPKValue(doc);

                        DynamicObjectCollection calcTaxEntry = doc.getDynamicObjectCollection(billTaxcLineConfigVo.getTaxbillentrykey());

                        if(calcTaxEntry != null && calcTaxEntry.size() > 0){
                            calcTaxEntry.forEach(entryInfo ->{
                                TradingTaxServiceHelper.genPKValue(entryInfo);// 生成一个主键id
                            });
                        }

                        // rowIndex must not be null, and calcTaxEntry must exist when rowIndex has
                        // items. A repeated index computes the same row again and replaces its
                        // record in totalResult, since the key is the same row pk.
                        for(String index: rowIndex){
                            int seq = Integer.parseInt(index);
                            DynamicObject materDynamicObject  = calcTaxEntry.get(seq);

                            //取计税码

                            List<TaxMaterialLineVo> taxMaterialLineVos = tradingTaxBusiness.calPartTaxCode(billTaxcCodeConfigVo,
                                    billTaxcCodeConfigVo.getBillKey(),
                                    billTaxcCodeConfigVo.getBillId(),
                                    billTaxcCodeConfigVo.getEntrySourceKey(),
                                    billTaxcCodeConfigVo.getBillEntryKey(),
                                    doc, materDynamicObject);

                            // A result is used only when exactly one material line comes back for
                            // the row; any other size leaves that row without a record.
                            if(taxMaterialLineVos.size() ==1){

                                // seq is passed so that the record number and its 1-based position
                                // follow the row's index, just as setCodeValue does for whole
                                // bills.
                                Tuple<Map<Object,DynamicObject >,List<Long>> result=setSingleRowCodeValue(taxMaterialLineVos.get(0), doc, materDynamicObject,
                                        orgSign,
                                        currencyField,
                                        doc.getDataEntityType().getName(),
                                        billTaxcLineConfigVo.getTaxbillentrykey(),
                                        seq
                                        );

                                // Tax code data is looked up for each row, using only the ids of
                                // that row's tax lines.
                                Map<Long,DynamicObject> taxcCodeMap =taxCodeService.queryTaxcCode(result.item2,billTaxcLineConfigVo);

                                List<TaxAmountLineVo> taxAmountLineList = tradingTaxScmBusiness.partCalTaxAmountService(billTaxcLineConfigVo, taxcCodeMap,
                                        doc, materDynamicObject, result.item1);

                                setSingleLineValue(taxAmountLineList,materDynamicObject,result.item1);

                                //赋值
                                totalResult.putAll(result.item1);

                            }
                        }

                    } else {
                        logger.info("计税税行配置不存在！");
                    }
                } else {
                    logger.info("计税税码配置不存在！");
                }
            }
        }

        // loadCompleteObject is called once, with all the records built in this call and the
        // loader from buildRefLoader, and only when at least one record exists.
        if(totalResult.size() > 0){

            DynamicObject[] tradingTaxRecordArray = totalResult.values().toArray(new DynamicObject[totalResult.size()]);

            TradingTaxServiceHelper.loadCompleteObject(TradingTaxServiceHelper.buildRefLoader(), tradingTaxRecordArray);
        }

        return totalResult;

    }

    /**
     * 计算单据部分分录的税金
     * rowIndex为空时计算全部分录
     */
    public static Map<Object, DynamicObject> billPartTaxAmountService(DynamicObject doc, String[] rowIndex,Map<Object, DynamicObject> tradingTaxRecordMap){
        // Computes amounts again for records that already exist, without computing tax codes
        // again. It changes the given map in place and returns that same instance, so a null doc
        // returns the map unchanged. The map must be non-null once a tax line config is found,
        // because its values are read.
        if(doc != null ){

            TradingTaxBusiness tradingTaxBusiness = getTradingTaxBusiness();
            TradingTaxScmBusiness tradingTaxScmBusiness = getTradingTaxScmBusiness();

            BillEntityType billEntityType = (BillEntityType) doc.getDataEntityType();
            String currencyField = TradingTaxServiceHelper.getCurrencyField(billEntityType);
            // Nothing is computed again when the bill type has no currency field.
            if (StringUtils.isNotEmpty(currencyField) ) {

                //取计税行配置
                BillTaxcLineConfigVo billTaxcLineConfigVo = tradingTaxBusiness.queryBillTaxcLineConfigVo(doc);

                if ( null != billTaxcLineConfigVo && StringUtils.isNotEmpty(billTaxcLineConfigVo.getTaxbillentrykey())) {

                    TaxCodeService taxCodeService = new TaxCodeServiceImpl();

                    // Row pks are made here as well, because setSingleLineValue finds each row's
                    // record by its pk in tradingTaxRecordMap.
                    TradingTaxServiceHelper.genPKValue(doc);

                    DynamicObjectCollection calcTaxEntry = doc.getDynamicObjectCollection(billTaxcLineConfigVo.getTaxbillentrykey());

                    if(calcTaxEntry != null && calcTaxEntry.size() > 0){
                        calcTaxEntry.forEach(entryInfo ->{
                            TradingTaxServiceHelper.genPKValue(entryInfo);// 生成一个主键id
                        });
                    }

                    // Tax code ids are taken from every record in the map, not only from the
                    // chosen rows, and tax lines without a taxcode are skipped; if no id is found,
                    // no amount is computed.
                    List<Long> taxcCodeList  = new ArrayList<>();

                    tradingTaxRecordMap.values().forEach( tradingTaxRecord -> {
                        DynamicObjectCollection taxLineEntry = tradingTaxRecord.getDynamicObjectCollection("tradingtaxrentry");
                        taxLineEntry.forEach( taxcEntryInfo -> {
                            if(taxcEntryInfo.get("taxcode") != null){
                                taxcCodeList.add(taxcEntryInfo.getDynamicObject("taxcode").getLong("id"));
                            }
                        });

                    });

                    if(taxcCodeList.size()> 0){

                        Map<Long,DynamicObject> taxcCodeMap = taxCodeService.queryTaxcCode(taxcCodeList,billTaxcLineConfigVo);

                        // A null rowIndex means every row of the tax entry, while an empty array
                        // means no rows.
                        if(rowIndex != null){

                            for(String index: rowIndex){
                                int seq = Integer.parseInt(index);
                                DynamicObject materDynamicObject  = calcTaxEntry.get(seq);


                                List<TaxAmountLineVo> taxAmountLineList = tradingTaxScmBusiness.partCalTaxAmountService(billTaxcLineConfigVo, taxcCodeMap,
                                        doc, materDynamicObject, tradingTaxRecordMap);

                                // Rows that have no record in the map are left as they are by
                                // setSingleLineValue.
                                setSingleLineValue(taxAmountLineList,materDynamicObject,tradingTaxRecordMap);
                            }
                        } else if(calcTaxEntry != null && calcTaxEntry.size() > 0){
                            for(DynamicObject materDynamicObject: calcTaxEntry){

                                List<TaxAmountLineVo> taxAmountLineList = tradingTaxScmBusiness.partCalTaxAmountService(billTaxcLineConfigVo, taxcCodeMap,
                                        doc, materDynamicObject, tradingTaxRecordMap);

                                setSingleLineValue(taxAmountLineList,materDynamicObject,tradingTaxRecordMap);
                            }
                        }
                    }
                }
            }
        }
        return tradingTaxRecordMap;
    }


    /**
     * Builds the same record as setCodeValue, but for one row given by the caller, with the entity
     * name, entry key and index passed in. It returns an empty map and empty list when the
     * material line is null or has no tax lines. Its map holds at most one record, keyed by
     * taxBillEntry's pk.
     */
    private static Tuple<Map<Object,DynamicObject >,List<Long>> setSingleRowCodeValue(TaxMaterialLineVo taxMaterialLineVo, DynamicObject doc,DynamicObject taxBillEntry,
                                                                                      String orgSign , String currencyFiled, String billentity, String taxEntryName, int seq){
        Map<Object,DynamicObject > tradingTaxRecordMap = new HashMap<>();
        if(null!=taxMaterialLineVo && taxMaterialLineVo.getTaxLineVos()!=null && taxMaterialLineVo.getTaxLineVos().size()>0){
            //增加计税主表取值
            DynamicObject tradingTaxRecord=BusinessDataServiceHelper.newDynamicObject("msbd_tradingtaxrecord");
            DynamicObject bizbillentity=BusinessDataServiceHelper.newDynamicObject("bos_entityobject");
            bizbillentity.set("id",billentity);
            tradingTaxRecord.set("bizbillentity",bizbillentity);//单据FormId
            tradingTaxRecord.set("billno",doc.getString("billno") + "_" + seq);
            tradingTaxRecord.set("bizbillno",doc.getString("billno"));//单据编号
            tradingTaxRecord.set("taxcalcdate", TimeServiceHelper.now());//税金计算时间
            tradingTaxRecord.set("bizbillid",doc.getPkValue());//单据内码
            tradingTaxRecord.set("bizbillentry",taxEntryName);
            tradingTaxRecord.set("bizbillentryseq",seq+1);
            tradingTaxRecord.set("bizbillentryid",taxBillEntry.getPkValue());
            tradingTaxRecord.set("currency",doc.getDynamicObject(currencyFiled));
            tradingTaxRecord.set("org",doc.getDynamicObject(orgSign));
            tradingTaxRecord.set("id",DB.genGlobalLongId());
            tradingTaxRecordMap.put(taxBillEntry.getPkValue(),tradingTaxRecord);
            List<Long> taxcCodeIds = new ArrayList<>();
            DynamicObjectCollection tradingTaxEntry=tradingTaxRecord.getDynamicObjectCollection("tradingtaxrentry");//增加明细税行子单据
            List<TaxLineVo> taxLineList=taxMaterialLineVo.getTaxLineVos();
            logger.info("计税税码对应明细计税行数："+taxLineList.size());
            for(int i=0;i<taxLineList.size();i++){
                TaxLineVo taxLine=taxLineList.get(i);
                if(null!=taxLine){
                    taxcCodeIds.add(taxLine.getTaxCode());
                    DynamicObject taxcLinedoc=tradingTaxEntry.addNew();
                    taxcLinedoc.set("id",DB.genGlobalLongId());
                    if(taxLine.getTaxCode()!=null && taxLine.getTaxCode()>0L){
                        DynamicObject bastax_taxcode=BusinessDataServiceHelper.newDynamicObject("bastax_taxcode");
                        bastax_taxcode.set("id",taxLine.getTaxCode());
                        taxcLinedoc.set("taxcode",bastax_taxcode);//税码
                    }
                    DynamicObject taxRate=BusinessDataServiceHelper.newDynamicObject("bd_taxrate");
                    taxRate.set("id",taxLine.getTaxRate());
                    taxcLinedoc.set("taxrateid",taxRate);//税率
                    taxcLinedoc.set("taxrate",taxLine.getTaxRatePercent());//税率
                    taxcLinedoc.set("taxsource", TaxSourceEnum.calc.toString());
                    taxcLinedoc.set("taxcalcype", TaxCalcTypeEnum.noadv.toString());
                }
            }
            return new Tuple<Map<Object,DynamicObject >,List<Long>>(tradingTaxRecordMap,taxcCodeIds);
        }
        return new Tuple<Map<Object,DynamicObject >,List<Long>>(new HashMap<Object,DynamicObject >(),new ArrayList<Long>());
    }

    /**
     * Pairs row j with amount list j, and does so only when the row count equals the list count
     * and at least one record exists. Within a record, amounts are written only when the number of
     * amount lines equals the number of tax lines, pairing index i with the i-th line made in
     * setCodeValue. A null tax line skipped there makes the two counts differ, and then no amounts
     * are written for that record.
     */
    private static void setLineValue(List<TaxAmountMaterialLineVo> materialLineList, DynamicObject dos,
                                     BillTaxcLineConfigVo billTaxcLineConfigVo, Map<Object,DynamicObject > tradingTaxRecordMap){
        DynamicObjectCollection docs=dos.getDynamicObjectCollection(billTaxcLineConfigVo.getTaxbillentrykey());
        if(docs!=null && materialLineList!=null && docs.size()==materialLineList.size() && tradingTaxRecordMap.size()>0){
            logger.info("计税税行计算对应分录数："+materialLineList.size());

            for(int j=0;j<docs.size();j++){
                TaxAmountMaterialLineVo taxAmountMaterialLineVo=materialLineList.get(j);
                DynamicObject taxBillEntry=docs.get(j);
                Object entryPK=taxBillEntry.getPkValue();
                // Rows without a record, because they had no tax lines, or without an amount
                // result are skipped.
                DynamicObject tradingTaxRecord=tradingTaxRecordMap.get(entryPK);
                //没有计税行的分录不生成计税记录
                if(null==tradingTaxRecord || null==taxAmountMaterialLineVo)
                    continue;
                DynamicObjectCollection taxLineDoc=tradingTaxRecord.getDynamicObjectCollection("tradingtaxrentry");
                logger.info("计税税行对应明细计税行数："+taxAmountMaterialLineVo.getTaxAmountLineVo().size());
                if(null!=taxAmountMaterialLineVo && taxAmountMaterialLineVo.getTaxAmountLineVo().size()==taxLineDoc.size()) {
                    for(int i=0;i<taxAmountMaterialLineVo.getTaxAmountLineVo().size();i++) {
                        TaxAmountLineVo taxAmountLineVo = taxAmountMaterialLineVo.getTaxAmountLineVo().get(i);
                        if(null!=taxAmountLineVo) {
                            // Each tax line gets its total tax plus its deductible and
                            // non-deductible parts from the amount line at the same index.
                            taxLineDoc.get(i).set("tax",taxAmountLineVo.getTaxAmount());
                            taxLineDoc.get(i).set("deductibletax",taxAmountLineVo.getDeductibleTaxAmount());
                            taxLineDoc.get(i).set("nondeductibletax",taxAmountLineVo.getNonDeductibleTaxAmount());
                        }
                    }
                }
            }
        }
    }


    /**
     * Writes one row's amounts into the record found by that row's pk, and does nothing if the map
     * is null or empty or has no record for the row.
     */
    private static void setSingleLineValue(List<TaxAmountLineVo> taxAmountLineVos,  DynamicObject calcTaxEntry,
                                           Map<Object,DynamicObject > tradingTaxRecordMap){
        if(tradingTaxRecordMap != null && tradingTaxRecordMap.size() > 0){
            Object entryPK=calcTaxEntry.getPkValue();

            DynamicObject tradingTaxRecord=tradingTaxRecordMap.get(entryPK);
            //该分录没有计税记录
            if(null==tradingTaxRecord)
                return;
            DynamicObjectCollection taxLineDoc=tradingTaxRecord.getDynamicObjectCollection("tradingtaxrentry");
            // The calculation time is refreshed before the count check, so it changes even when no
            // amounts are written because the counts differ.
            tradingTaxRecord.set("taxcalcdate", TimeServiceHelper.now());
            // Amounts are matched by position, so the amount list must have exactly as many items
            // as the record's tax lines; otherwise none are written.
            if(null!=taxAmountLineVos && null!=taxLineDoc && taxAmountLineVos.size()==taxLineDoc.size()) {
                for (int i = 0; i < taxAmountLineVos.size(); i++) {
                    TaxAmountLineVo taxAmountLineVo = taxAmountLineVos.get(i);
                    if (null != taxAmountLineVo) {
                        taxLineDoc.get(i).set("tax", taxAmountLineVo.getTaxAmount());
                        taxLineDoc.get(i).set("deductibletax", taxAmountLineVo.getDeductibleTaxAmount());
                        taxLineDoc.get(i).set("nondeductibletax", taxAmountLineVo.getNonDeductibleTaxAmount());
                    }
                }
            }
        }
    }


    /**
     * A new instance is made on every call, and nothing is cached between calls.
     */
    private static TradingTaxScmBusiness getTradingTaxScmBusiness(){
        return new TradingTaxScmBusiness();
    }

    private static TradingTaxBusiness getTradingTaxBusiness(){
        return new TradingTaxBusiness();
    }

    /**
     * 获取所有税金计算会取值的字段
     */
    public static Set<String> getAllTaxCalcProperties(MainEntityType  billEntityType){
        // Builds a set of field paths. It starts with whichever of billstatus, bizdate, biztime
        // and billno the bill has, plus the currency field. If at least one tax interface config
        // exists, it adds that config's entry, org, date, country, element and base fields, the
        // tax entry's material, the variables of stored formulas, and the fields used by bill tax
        // config conditions and source mappings. Because the result is a Set, a path named by
        // several configs appears once.
        Set<String> fieldKeys=new HashSet<>();
        if(billEntityType.getAllFields().containsKey("billstatus")){
            fieldKeys.add("billstatus");
        }
        if(billEntityType.getAllFields().containsKey("bizdate")){
            fieldKeys.add("bizdate");
        }
        if(billEntityType.getAllFields().containsKey("biztime")){
            fieldKeys.add("biztime");
        }
        if(billEntityType.getAllFields().containsKey("billno")){
            fieldKeys.add("billno");
        }
        addWhole(fieldKeys,TradingTaxServiceHelper.getCurrencyField(billEntityType));
        //1、计税接口配置中的分录、组织、日期、国家及要素字段
        String taxEntryKey="";

        DynamicObject[] bastax_bill_interfaces = TradingTaxServiceHelper.getBastax_bill_interface("taxbillentrykeykey,orgkey,countrykey,datekey,element_entryentity.element_filed_value,element_entryentity.element_required,base_entryentity.base_filed_value",
                billEntityType.getName(), "", "");

        if(bastax_bill_interfaces!=null && bastax_bill_interfaces.length>0){

            for(DynamicObject bastax_bill_interface: bastax_bill_interfaces){
                taxEntryKey=bastax_bill_interface.getString("taxbillentrykeykey");
                String orgKey=bastax_bill_interface.getString("orgkey");
                String dateKey=bastax_bill_interface.getString("datekey");
                String countrykey=bastax_bill_interface.getString("countrykey");

                // The entry key is added as it is, without addWhole, so it is neither split into
                // levels nor filtered.
                if(StringUtils.isNotEmpty(taxEntryKey))
                    fieldKeys.add(taxEntryKey);

                addWhole(fieldKeys,orgKey);
                addWhole(fieldKeys,dateKey);
                addWhole(fieldKeys,countrykey);

                DynamicObjectCollection entrys=bastax_bill_interface.getDynamicObjectCollection("element_entryentity");
                for (DynamicObject entry : entrys){
                    String element_filed=entry.getString("element_filed_value");
                    addWhole(fieldKeys,element_filed);
                }
                DynamicObjectCollection baseEntrys=bastax_bill_interface.getDynamicObjectCollection("base_entryentity");
                for (DynamicObject baseEntry : baseEntrys){
                    String element_filed=baseEntry.getString("base_filed_value");
                    addWhole(fieldKeys,element_filed);
                }
            }
            // The material path is added as "entry.material" only when the bill's material field
            // sits directly in an entry whose name equals the tax entry key.
            if(StringUtils.isNotEmpty(taxEntryKey)&& billEntityType.getAllFields().containsKey("material")){
                IDataEntityProperty materialField=(IDataEntityProperty)billEntityType.getAllFields().get("material");
                if(materialField.getParent() instanceof EntryType && taxEntryKey.equals(materialField.getParent().getName()))
                    fieldKeys.add(materialField.getParent().getName()+".material");
            }

            //2、自定义的公式也需要单独去取数,解析到正式的单据字段
            DynamicObject[] bastax_cal_formulas = TradingTaxServiceHelper.getBastax_cal_formula("formula,saveformula", billEntityType.getName());
            // Each formula's saveformula is read as CRFormula JSON, and the variables of its
            // expression go through addWhole; for example, the variable "a.b.c" adds both "a.b"
            // and "a.b.c".
            if(bastax_cal_formulas!=null && bastax_cal_formulas.length>0){

                for(DynamicObject bastax_cal_formula: bastax_cal_formulas){
                    String saveformula=bastax_cal_formula.getString("saveformula");
                    CRFormula crFormula=SerializationUtils.fromJsonString(saveformula, CRFormula.class);
                    BOSExpression bosExpression = new BOSExpression(crFormula.getExpression());
                    for(String var: bosExpression.getVars()){
                        addWhole(fieldKeys,var);
                    }
                }
            }
            //3、其他取数逻辑
            List<String> selectors = Arrays.asList(
                    "callconditionjson",
                    "product_entity.productsourcekey",
                    "product_entity.productfieldkey",
                    "address_entity.addresssourcekey",
                    "address_entity.addressfieldkey",
                    "party_entity.partysourcekey",
                    "party_entity.partyfieldkey",
                    "element_entity.elementsourcekey",
                    "element_entity.elementfieldkey",
                    "specific_entity.specificsourcekey",
                    "specific_entity.specificfieldkey");

            // The selectors are joined into one comma-separated select list, for example
            // "callconditionjson,product_entity.productsourcekey,...".
            DynamicObject[] bdTaxr_billtax_configs = TradingTaxServiceHelper.getBdTaxr_billtax_configs(String.join(",", selectors), billEntityType.getName());
            if(bdTaxr_billtax_configs!=null && bdTaxr_billtax_configs.length>0){
                for(DynamicObject bdTaxr_billtax_config: bdTaxr_billtax_configs){
                    String callconditionjson=bdTaxr_billtax_config.getString("callconditionjson");
                    // The JSON call condition is turned into a QFilter, and generateProps walks it
                    // together with its nested filters to gather the properties it names.
                    QFilter qFilter=FilterUtils.buildFilter(callconditionjson, true);
                    if(qFilter!=null){
                        generateProps(fieldKeys,qFilter);
                    }
                    // Five entry/source/field groups are read in the same way, and only rows whose
                    // source entity equals this bill's entity name add their field path.
                    add4PConfig(billEntityType.getName(),fieldKeys,bdTaxr_billtax_config,"product_entity","productsourcekey","productfieldkey");
                    add4PConfig(billEntityType.getName(),fieldKeys,bdTaxr_billtax_config,"address_entity","addresssourcekey","addressfieldkey");
                    add4PConfig(billEntityType.getName(),fieldKeys,bdTaxr_billtax_config,"party_entity","partysourcekey","partyfieldkey");
                    add4PConfig(billEntityType.getName(),fieldKeys,bdTaxr_billtax_config,"element_entity","elementsourcekey","elementfieldkey");
                    add4PConfig(billEntityType.getName(),fieldKeys,bdTaxr_billtax_config,"specific_entity","specificsourcekey","specificfieldkey");
                }
            }
        }

        return fieldKeys;
    }

    /**
     * 取到跟单据行无关的 Org,Date,Country,跟单据行有关的Org,Date,Country
     * Tuple.item1 为单据头需要取值的字段  Tuple.item2为行上需要取值的字段
     */
    public static Tuple<Set<String>,Set<String>> getAllTaxCalcFactor(MainEntityType billEntityType){
        // Splits the config fields into head keys (item1) and row keys (item2) by a raw string
        // prefix test: a key that starts with the tax entry key counts as a row field. For
        // example, with entry key "billentry", the country "billentry.country" goes to the row
        // keys and "org" goes to the head keys. Every case needs a non-empty tax entry key.
        // Because the test is on the string only, "billentry2.x" also counts as a row field.
        Set<String> headKeys=new HashSet<>();
        Set<String> entryKeys=new HashSet<>();

        DynamicObject[] bastax_bill_interfaces = TradingTaxServiceHelper.getBastax_bill_interface("orgkey,datekey,countrykey,taxbillentrykeykey,element_entryentity.element_filed_value,element_entryentity.element_required,element_entryentity.element_source",
                billEntityType.getName(), "", "");

        if(bastax_bill_interfaces!=null && bastax_bill_interfaces.length>0){

            for(DynamicObject bastax_bill_interface: bastax_bill_interfaces){
                String taxEntryKey=bastax_bill_interface.getString("taxbillentrykeykey");
                String orgKey=bastax_bill_interface.getString("orgkey");
                String dateKey=bastax_bill_interface.getString("datekey");
                String countrykey=bastax_bill_interface.getString("countrykey");

                boolean hasEntry=StringUtils.isNotEmpty(taxEntryKey);
                if(StringUtils.isNotEmpty(orgKey) && hasEntry){
                    // Org and date are only ever put in the head keys; values that start with the
                    // entry key are dropped, not moved to the row keys.
                    if(!orgKey.startsWith(taxEntryKey))
                        addCurrent(headKeys,orgKey);
                }
                if(StringUtils.isNotEmpty(dateKey) && hasEntry){
                    if(!dateKey.startsWith(taxEntryKey))
                        addCurrent(headKeys,dateKey);
                }
                if(StringUtils.isNotEmpty(countrykey) && hasEntry){
                    // Country is the one interface key that can go to either set, depending on the
                    // prefix.
                    if(countrykey.startsWith(taxEntryKey))
                        addCurrent(entryKeys,countrykey);
                    else
                        addCurrent(headKeys,countrykey);
                }

                DynamicObjectCollection entrys=bastax_bill_interface.getDynamicObjectCollection("element_entryentity");
                for (DynamicObject entry : entrys){
                    // Only required elements are counted. An element with source "entry" is added
                    // to the row keys only when it has the prefix, and any other element is added
                    // to the head keys only when it lacks the prefix; a value that falls outside
                    // its own case is dropped.
                    if(entry.getBoolean("element_required")){
                        String element_filed=entry.getString("element_filed_value");
                        String element_source=entry.getString("element_source");
                        if("entry".equals(element_source)){
                            if(StringUtils.isNotEmpty(element_filed) && hasEntry)
                                if(element_filed.startsWith(taxEntryKey))
                                    addCurrent(entryKeys,element_filed);
                        } else{
                            if(StringUtils.isNotEmpty(element_filed) && hasEntry){
                                if(!element_filed.startsWith(taxEntryKey))
                                    addCurrent(headKeys,element_filed);
                            }
                        }
                    }
                }
            }
        }
        return new Tuple<Set<String>, Set<String>>(headKeys,entryKeys);
    }

    /**
     * Adds every level of a dotted path from the second level on; for example, "a.b.c.d" adds
     * "a.b", "a.b.c" and "a.b.c.d", while "a" or "a.b" is added as it is. Empty paths and any path
     * containing "tradingtaxrentry" are skipped, so fields of the tax record itself never enter
     * the set.
     */
    private static void addWhole(Set<String> fields, String field){
        if(StringUtils.isNotEmpty(field) && (!field.contains("tradingtaxrentry"))){
            String[] filedSplit = field.split("\\.");
            //多级字段从前两级开始逐级加入
            if(filedSplit.length>2){
                String fieldName= filedSplit[0] + "." + filedSplit[1];
                fields.add(fieldName);
                for(int i=2;i<filedSplit.length;i++){
                    fieldName += "." + filedSplit[i];
                    fields.add(fieldName);
                }
            } else
                fields.add(field);
        }
    }

    /**
     * Cuts a path down to its first two levels, so "a.b.c.d" adds only "a.b", and it skips empty
     * paths and tax-record paths just as addWhole does.
     */
    private static void addCurrent(Set<String> fields, String field){
        if(StringUtils.isNotEmpty(field) && (!field.contains("tradingtaxrentry"))){
            String[] filedSplit=field.split("\\.");
            //多级字段只取前两级
            if(filedSplit.length>2){
                //不用去管具体的属性
                String fieldName= filedSplit[0] + "." + filedSplit[1];
                fields.add(fieldName);
            } else
                fields.add(field);
        }
    }

    /**
     * Reads the rows of the named config entry and adds each row's field path through addWhole,
     * but only when that row's source entity equals billentity.
     */
    private static void add4PConfig(String billentity,
                                    Set<String> fieldKeys,DynamicObject bdTaxr_billtax_config,
                                    String entrySign, String sourceKey, String fieldKey){
        DynamicObjectCollection configEntrys= bdTaxr_billtax_config.getDynamicObjectCollection(entrySign);
        for (DynamicObject entry : configEntrys){
            String sourceEntity=entry.getString(sourceKey);
            if(billentity.equals(sourceEntity)){
                String fieldPath= entry.getString(fieldKey);
                addWhole(fieldKeys,fieldPath);
            }
        }
    }

    /**
     * 从动态规则表达式也能生成需要取的属性
     */
    private static void generateProps(Set<String> fields, QFilter f){
        // Walks the filter tree recursively through getNests(false), so the properties of
        // conditions at any depth are gathered. A property equal to "1", as in a 1=1 condition, is
        // not added. When the value is an expression, its string form is also added as a path.
        if(f!=null){
            //跳过以1=1形式存在的过滤条件
            if(!"1".equals(f.getProperty()))
                addWhole(fields, f.getProperty());
            //值为表达式时也取其中的属性
            if(f.isExpressValue())
                addWhole(fields, f.getValue().toString());
            List<QFilter.QFilterNest> listFilterNest = f.getNests(false);
            for(QFilter.QFilterNest nest : listFilterNest) {
                QFilter nestFilter = nest.getFilter();
                generateProps(fields, nestFilter);
            }
        }
    }
}
