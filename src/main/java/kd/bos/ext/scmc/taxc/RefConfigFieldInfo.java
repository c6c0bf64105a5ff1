/*
 * Serializable value holder for one relation configuration. It carries an enable flag, the related
 * entity's key and a list of field entries. The nested RefConfigFieldEntry describes one field:
 * its key, the entry it sits on, whether it is an entry field, and whether it is visible. Both
 * classes have no setters, but the list is stored and returned as the same reference, so changes
 * made through the getter are seen by every holder of this object.
 */
package kd.bos.ext.scmc.taxc;

import java.io.Serializable;
import java.util.List;

/**
 * @Title RefConfigFieldInfo
 * @Description 关联配置字段javaBean
 */
public class RefConfigFieldInfo implements Serializable {


    private static final long serialVersionUID = 1L;
    /**
     * 是否启用
     */
    private boolean enable;

    /**
     * 关联实体编码
     */
    private String refEntityKey;

    /**
     * May be null or empty; the constructor stores whatever list it is given.
     */
    private List<RefConfigFieldEntry> refConfigFieldEntries;

    public RefConfigFieldInfo(boolean enable, String refEntityKey, List<RefConfigFieldEntry> refConfigFieldEntries) {
        this.enable = enable;
        this.refEntityKey = refEntityKey;
        this.refConfigFieldEntries = refConfigFieldEntries;
    }

    public boolean isEnable() {
        return enable;
    }

    public String getRefEntityKey() {
        return refEntityKey;
    }


    public List<RefConfigFieldEntry> getRefConfigFieldEntries() {
        return refConfigFieldEntries;
    }



    /**
     * Static nested class, so it can be created and serialised without an outer
     * RefConfigFieldInfo.
     */
    public static class RefConfigFieldEntry implements Serializable{

        private static final long serialVersionUID = 1L;
        private String field;
        private String entryKey;
        /**
         * Read through isEntry(). When it is true, entryKey names the entry that holds the field.
         */
        private boolean isEntry;
        private boolean visible;

        public RefConfigFieldEntry(String field, String entryKey, boolean isEntry, boolean visible) {
            this.field = field;
            this.entryKey = entryKey;
            this.isEntry = isEntry;
            this.visible = visible;
        }

        public String getField() {
            return field;
        }

        public String getEntryKey() {
            return entryKey;
        }

        public boolean isEntry() {
            return isEntry;
        }
        public boolean isVisible() {
            return visible;
        }

    }
}
