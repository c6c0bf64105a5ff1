/*
 * String keys for the relation-configuration base data entity "msbd_refconfig". They cover its
 * header fields, the organisation entry, the related-entity entry, the shown-field entry and the
 * recalculation entry, plus the keys of the buttons that add and delete rows in those entries. The
 * values are metadata identifiers, so a change here must match the entity definition.
 */
package kd.bos.ext.scmc.taxc;

/**
 * 关联配置常量
 *
 */
public class RefConfigConst {

    /**
     * Entity identifier of the relation-configuration form itself.
     */
    public final static String DT = "msbd_refconfig";

    //基本信息实体
    public final static String NUMBER = "number"; //基础资料编码
    public final static String BIZ_OBJECT = "bizobject"; //业务对象
    public final static String ORG_SCOPE = "orgscope"; //使用范围
    /**
     * Upper-case values kept beside ORG_SCOPE, unlike the lower-case field keys around them.
     */
    public final static String GLOBAL = "GLOBAL";
    public final static String SINGLE = "SINGLE";
    public final static String ENABLE = "enable"; //是否启用
    public final static String DESCRIPTION = "description"; //备注

    public final static String IS_PRESET = "ispreset"; //是否预置
    public final static String CREATOR = "creator";
    public final static String CREATE_TIME = "createtime";

    //组织实体
    public final static String ORG_ENTITY = "orgentity"; //组织实体
    public final static String ORG = "org"; //组织

    //关联实体
    public final static String REF_ENTITY_DT = "refentity";
    public final static String REF_ENTITY_KEY = "refentitykey";
    public final static String REF_ENTITY_NAME = "refentityname";

    public final static String SHOW_TAB = "showtab";  //显示单据体
    public final static String BTN_REF_DEL_ROW = "refdelrow"; //删除分录
    public final static String BTN_REF_ADD_ROW = "refaddrow"; //新增分录

    //显示字段实体
    public final static String FIELD_ENTITY_DT = "fieldentity";
    public final static String FIELD_KEY = "fieldkey";
    public final static String FIELD_NAME = "fieldname";
    public final static String VISIBLE = "visible";//是否显示


    //重算字段实体
    public final static String RE_CAL_ENTITY_DT = "recalentity";
    public final static String CAL_FIELD = "calfield";//重算字段
    public final static String BIZ_FIELD = "bizfield";//业务字段
    public final static String BIZ_FIELD_NAME = "bizfieldname";//业务字段名称
    /**
     * Buttons that add and delete rows in the recalculation entry.
     */
    public final static String BTN_ADDROW_RECAL = "addrow_recal";
    public final static String BTN_DELROW_RECAL = "delrow_recal";

}
