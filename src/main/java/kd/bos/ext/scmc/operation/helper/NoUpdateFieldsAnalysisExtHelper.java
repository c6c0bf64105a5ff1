/*
 * Parses comma-separated field keys stored on entry rows and rewrites each row's list so every key
 * is a bill field key. setNoUpdateFields first builds a lookup from the field mapping. It then
 * normalizes that column in every entry entity that has it, splitting with getNoUpdateFieldsList.
 */
package kd.bos.ext.scmc.operation.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.IDataModel;

/**
 * 分录行上“不用被库存更新的字段”的解析：字段值为以逗号分隔的单据字段标识，如“lotnum,warehouse”或“,lotnum,warehouse,”。
 */
public class NoUpdateFieldsAnalysisExtHelper {

    /**
     * 解析为单据字段标识列表，值为空时返回空列表
     */
    public static List<String> getNoUpdateFieldsList(String entryNoUpdateFieldValue) {
        List<String> fields = new ArrayList<>();
        if (StringUtils.isBlank(entryNoUpdateFieldValue)) {
            return fields;
        }
        // Pieces are trimmed, blanks are dropped and duplicates are kept once in first-seen order:
        // ' lotnum,,lotnum,warehouse,' gives [lotnum, warehouse].
        for (String field : entryNoUpdateFieldValue.split(",")) {
            if (StringUtils.isNotBlank(field) && !fields.contains(field.trim())) {
                fields.add(field.trim());
            }
        }
        return fields;
    }

    /**
     * 将各分录行记录的字段（可写作库存字段标识、带分录前缀的单据字段标识或单据字段标识）按字段映射统一为单据字段标识，写回该行
     */
    public static void setNoUpdateFields(IDataModel model, String entryNoUpdateFieldKey, List<Map<String, Object>> fieldList) {
        if (StringUtils.isBlank(entryNoUpdateFieldKey) || fieldList == null) {
            return;
        }
        Map<String, String> billKeys = new HashMap<>(fieldList.size() * 2);
        for (Map<String, Object> field : fieldList) {
            String currentKey = (String) field.get("currentmetadatakey");
            if (StringUtils.isNotBlank(currentKey)) {
                // The bill key is the part after the last dot, so billentry.lotnum maps to lotnum.
                // A later mapping for the same current key overwrites the earlier one, while
                // putIfAbsent keeps the first mapping for an inventory key.
                String billKey = currentKey.substring(currentKey.lastIndexOf('.') + 1);
                billKeys.put(currentKey, billKey);
                billKeys.putIfAbsent((String) field.get("metadatakey"), billKey);
            }
        }
        for (EntityType entity : model.getDataEntityType().getAllEntities().values()) {
            // The main entity is skipped even when it has the field; only entry entities are
            // rewritten.
            if (!entity.getFields().containsKey(entryNoUpdateFieldKey) || entity == model.getDataEntityType()) {
                continue;
            }
            for (int row = 0; row < model.getEntryRowCount(entity.getName()); row++) {
                String value = (String) model.getValue(entryNoUpdateFieldKey, row);
                List<String> fields = new ArrayList<>();
                for (String field : getNoUpdateFieldsList(value)) {
                    String billKey = billKeys.getOrDefault(field, field);
                    if (!fields.contains(billKey)) {
                        fields.add(billKey);
                    }
                }
                String normalized = String.join(",", fields);
                // Writes only when the text changes, and a null value compares as empty, so an
                // empty row stays null rather than becoming an empty string. Example: with lot
                // mapped to lotnum, 'lot,lotnum,warehouse' becomes 'lotnum,warehouse'.
                if (!normalized.equals(value == null ? "" : value)) {
                    model.setValue(entryNoUpdateFieldKey, normalized, row);
                }
            }
        }
    }
}
