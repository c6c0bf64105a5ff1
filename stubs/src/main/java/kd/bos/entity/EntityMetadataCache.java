// Host stand-in: entity metadata, read from the metadata files (standin.Registry).
package kd.bos.entity;

import java.util.Map;

import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import standin.Registry;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String name) {
        return Registry.type(name);
    }

    public static MainEntityType getDataEntityTypeById(String id) {
        return Registry.typeById(id);
    }

    /** The table (head or entry of a registered entity) with this id from the metadata, or null. */
    public static TableDefine loadTableDefine(Long tableId) {
        for (String name : Registry.names()) {
            for (Map.Entry<String, Long> table : ConvertMetaServiceHelper.tableIds(name).entrySet()) {
                if (table.getValue() != null && table.getValue().equals(tableId)) {
                    return new TableDefine(tableId, name, table.getKey());
                }
            }
        }
        return null;
    }

    /** The table of an entity's head (key: the entity) or entry, or null when it has no table id. */
    public static TableDefine loadTableDefine(String entityNumber, String key) {
        Long tableId = Registry.exists(entityNumber) ? ConvertMetaServiceHelper.tableIds(entityNumber).get(key) : null;
        return tableId == null ? null : new TableDefine(tableId, entityNumber, key);
    }

    public static MetadataProvider getProvider() {
        return new MetadataProvider();
    }

    /** Looks entities up in the registry. */
    public static class MetadataProvider {
        /** The number (name) of the entity with that metadata id, or null. */
        public String getEntityNumberById(String id) {
            try {
                return Registry.typeById(id).getName();
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
    }
}
