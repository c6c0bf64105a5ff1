/*
 * Serializable mapping from one recalculation field to the business-bill field that receives it,
 * with whether that field lives on an entry and which entry. Values are fixed at construction;
 * there are no setters.
 */
package kd.bos.ext.scmc.taxc;

import java.io.Serializable;

/**
 * @Title RefConfigReCalMapping
 * @Description 关联配置金额重算配置
 */
public class RefConfigReCalMapping implements Serializable {

    private static final long serialVersionUID = 1L;

    /**重算字段**/
    private String calField;

    /**业务单据字段**/
    private String bizFiled;

    /**是否分录**/
    private Boolean isEntry;

    /**所属分录标识**/
    private String entryKey;

    public RefConfigReCalMapping(String calField, String bizFiled, Boolean isEntry, String entryKey) {
        this.calField = calField;
        this.bizFiled = bizFiled;
        this.isEntry = isEntry;
        this.entryKey = entryKey;
    }

    public String getCalField() {
        return calField;
    }

    public String getBizFiled() {
        return bizFiled;
    }

    /**
     * Boxed Boolean, so it is null when constructed with null; unboxing such a value throws
     * NullPointerException.
     */
    public Boolean getIsEntry() {
        return isEntry;
    }

    public String getEntryKey() {
        return entryKey;
    }
}
